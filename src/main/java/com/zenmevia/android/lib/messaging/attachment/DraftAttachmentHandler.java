/*
 * Manages the attachments of a message draft for one conversation: it launches pickers, the camera
 * or the map screen, turns their results into MultimediaAttachmentPart entries and keeps them in
 * an in-memory list tied to one lazily created DRAFT MultimediaAttachment record. A result flows
 * from handleResult into add(), where GetFilenameTask resolves name, MIME type and size in the
 * background. By type, AttachmentTask then scales images, AttachmentGifTask copies GIFs or
 * handleMiscFile adds other files, with cached files written through AttachmentCache. The list and
 * draft record are shared by all these paths, and most changes are announced to the registered
 * AttachmentListeners. save() must run after parts change to persist them under the draft's id.
 */
package com.zenmevia.android.lib.messaging.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.GalleryActivity;
import com.zenmevia.android.lib.activity.MapsActivity;
import com.zenmevia.android.lib.dialog.AttachmentDetailDialog;
import com.zenmevia.android.lib.dialog.FeedbackDialog;
import com.zenmevia.android.lib.dialog.FeedbackDialog.FeedbackCategory;
import com.zenmevia.android.lib.gallery.CustomGalleryActivity;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageAttachment;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentCache.SavedFileInfo;
import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment.Type;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.ShownFeedbackPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DraftAttachmentHandler {

	private static Logger logger = Logger.getLogger(DraftAttachmentHandler.class); 
	private static final String SD_PATH = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
	/**
	 * Shared temp image: takePhoto hands it to the camera as output, and handleResult reads it
	 * back for TAKE_PHOTO and LOCATION results.
	 */
	public static final String ATTACHMENT_TMP_FILE = SD_PATH + "/.tmp.jpg";
	/**
	 * Compared against the size of non-image files in handleMiscFile; larger files are rejected
	 * with a toast.
	 */
	private static final int MAX_FILE_SIZE = App.getContext().getResources().getInteger(R.integer.max_attachment_size);	
	
	private Activity activity;
	private long conversationId;
	/**
	 * Created lazily by add() or addAttachmentPart() and saved at once so its id can key parts and
	 * cache files; null means no draft record exists yet.
	 */
	private MultimediaAttachment draftAttachment = null;
	/**
	 * Current draft parts in display order; indices given to deleteAttachment, openAttachment and
	 * showDetails refer to this list, and its size caps new picks at four.
	 */
	private List<MultimediaAttachmentPart> attachments = new ArrayList<MultimediaAttachmentPart>();
	private ProgressDialog progressDialog;
	private ArrayList<AttachmentListener> attachmentListeners;
	/**
	 * Data uri returned by the map screen; reset on each handleResult and copied onto LOCATION
	 * parts by GetFilenameTask.
	 */
	private Uri mapsUri;
	
	/**
	 * Holder for the name, type and size that getMediaStoreData reads from one row.
	 */
	class MediaStoreData {
		String filename;
		String mimeType;
		long size;
	}
	
	/**
	 * Callbacks fired when the part list changes and when a loaded message's body should fill the
	 * text field.
	 */
	public interface AttachmentListener {
		public void onUpdateText(String body);
		public void onAttachmentsUpdated(List<MultimediaAttachmentPart> attachments); 
	}
	
	/**
	 * Registers the first listener; more can be added later with addAttachmentListener.
	 */
	public DraftAttachmentHandler(Activity activity, AttachmentListener attachmentListener) {
		this.activity = activity;
		attachmentListeners = new ArrayList<AttachmentListener>();
		attachmentListeners.add(attachmentListener);
	}
	
	/**
	 * Passes the live list, not a copy, so listeners see later changes too.
	 */
	private void fireOnAttachmentsUpdated() {
		for(AttachmentListener listener: attachmentListeners) {
			listener.onAttachmentsUpdated(attachments);
		}
	}
	
	private void fireOnUpdateText(String body) {
		for(AttachmentListener listener: attachmentListeners) {
			listener.onUpdateText(body);
		}		
	}
	
	/**
	 * Returns the text after the last dot, or an empty string when the name is null, has no dot or
	 * ends with a dot; for example "photo.JPG" gives "JPG" while "archive." and "notes" both give
	 * "". Case is kept as is.
	 */
	public static String getFileExtension(String filenameWithExtension) {
	    if(filenameWithExtension != null) {
	        int dotIndex = filenameWithExtension.lastIndexOf(".");
	        
	        if((dotIndex >= 0) && (dotIndex < (filenameWithExtension.length()-1))) {
	            return filenameWithExtension.substring(dotIndex + 1);
	        }
	    }    
	    
	    return "";
	}
	
	/**
	 * PNG and JPEG are matched case-insensitively by hand; other extensions go to Android's
	 * MimeTypeMap, and anything it does not know becomes application/octet-stream, so the result
	 * is never null. For example "a.JPEG" gives image/jpeg.
	 */
	public static String getMimeType(String filenameWithExtension) {
		String ext = getFileExtension(filenameWithExtension);
		if(ext.equalsIgnoreCase("png")) {
			return "image/png";
		}
		else if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
			return "image/jpeg";
		}
		else {
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if(type == null) {
				type = "application/octet-stream";
			}
			return type;
		}
	}
	
	/**
	 * Adds a file by reference to its source uri without copying it. The part joins the list only
	 * when its type is MISC_FILE and its size is within MAX_FILE_SIZE; too large shows a toast,
	 * any other type does nothing. The size is narrowed to int when stored.
	 */
	private void handleMiscFile(long fileSize, AttachmentType attachmentType, Uri uri, MultimediaAttachmentPart part) {
		if(fileSize > MAX_FILE_SIZE) {
			Toast.makeText(activity, R.string.exceed_message_size_limitation, Toast.LENGTH_SHORT).show();
		}
		else {
			if(attachmentType == AttachmentType.MISC_FILE) {
				part.setDataUri(uri);
				part.setFileSize((int) fileSize);
				attachments.add(part);
				fireOnAttachmentsUpdated();
			}
		}
	}
	
	/**
	 * The uri test compares the extension case-sensitively, so ".GIF" only counts through the MIME
	 * type test, which ignores case and wins whenever it matches.
	 */
	public static boolean isAttachmentGif(MultimediaAttachmentPart attachment) {
		boolean isGif = false;
		
		if(attachment.getDataUri() != null) {
			isGif = getFileExtension(attachment.getDataUri().toString()).equals("gif");
		}
		
		if(attachment.getMimeType().equalsIgnoreCase("image/gif")) {
			isGif = true;
		}
		
		return isGif;
	}
	
	/**
	 * Resets the upload log and records this part's name, type and byte count (-1 when bytes is
	 * null) before writing. The list's current size, which in add() already counts this part, is
	 * passed to AttachmentCache. Without a draft record nothing is written and false is returned.
	 */
	private static boolean saveAttachment(MultimediaAttachmentPart attachment, boolean preview, byte[] bytes, MultimediaAttachment draftAttachment, List<MultimediaAttachmentPart> attachments) {
		ShownFeedbackPreferences.clearUploadLog();
		int size = (bytes != null ? bytes.length : -1);
		ShownFeedbackPreferences.appendUploadLog(String.format("filename: %s, type: %s, size: %d", attachment.getFileName(), attachment.getMimeType(), size));
   	if(draftAttachment != null) {
			SavedFileInfo sfi = AttachmentCache.saveCacheFile(preview, true, draftAttachment.getId(), attachments.size(), attachment.getFileName(), bytes);
			return saveAttachmentInfo(attachment, preview, sfi);
		}
   	else {
   		return false;
   	}
	}
	
	/**
	 * Stream variant used for GIFs; it writes the source bytes as they come and does not touch the
	 * upload log.
	 */
	private static boolean saveAttachment(MultimediaAttachmentPart attachment, boolean preview, InputStream bytes, MultimediaAttachment draftAttachment, List<MultimediaAttachmentPart> attachments) {
		if(draftAttachment != null) {
			SavedFileInfo sfi = AttachmentCache.saveCacheFile(preview, true, draftAttachment.getId(), attachments.size(), attachment.getFileName(), bytes);
			return saveAttachmentInfo(attachment, preview, sfi);
		}
   	else {
   		return false;
   	}
	}
	
	/**
	 * The preview flag decides whether the saved uri and size go into the preview fields or the
	 * data fields. Success needs a non-null result with a uri and its success flag set; a failed
	 * result whose size is zero or less also shows the zero-size feedback dialog.
	 */
	private static boolean saveAttachmentInfo(MultimediaAttachmentPart attachment, boolean preview, SavedFileInfo sfi) {	
    if(sfi != null && sfi.uri != null && sfi.success) {
    	if(preview) {
    		attachment.setPreviewSize(sfi.size);
    		attachment.setPreviewUri(sfi.uri);
    	}
    	else {
    		attachment.setFileSize(sfi.size);
    		attachment.setDataUri(sfi.uri);
    	}
      return true;
    }
    else {
    	if(sfi != null && sfi.size <= 0) {
    		FeedbackDialog.showDialog(FeedbackCategory.AttachmentFileSizeZero);
    	}
    	
    	return false;
    }
	}
	
	/**
	 * Background step for images, photos and location snapshots: a scaled copy becomes the part's
	 * data file and a smaller copy its preview. The part must already be in the shared list, since
	 * failure removes it from there.
	 */
	public static class AttachmentTask extends AsyncTask<Void, Void, Boolean> {
		
		private Context context;
		private Uri uri;
		private MultimediaAttachmentPart attachmentPart;
		private List<MultimediaAttachmentPart> attachments;
		private MultimediaAttachment draftAttachment;
		private AttachmentsAdapter.AttachmentType type;
		
		public AttachmentTask(Context context, Uri uri, MultimediaAttachmentPart attachmentPart, List<MultimediaAttachmentPart> attachments, MultimediaAttachment draftAttachment, AttachmentsAdapter.AttachmentType type) {
			this.uri = uri;
			this.context = context;
			this.attachmentPart = attachmentPart;
			this.attachments = attachments;
			this.draftAttachment = draftAttachment;
			this.type = type;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once and applied to both copies so the data file and the preview are turned the
			// same way.
			int rotation = ImageUtil.getImageOrientation(context, uri);
			boolean success = false;
			// 960 here versus 130 for the preview below; a null bitmap leaves success false and
			// the part is removed.
			Bitmap shrinkedImage = ImageUtil.shrinkImage(context, uri, 960, false);
			if(shrinkedImage != null) {
				Bitmap rotatedImage = ImageUtil.rotateImage(shrinkedImage, rotation);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				
				// PNG sources stay lossless at quality 100; every other MIME type is encoded as
				// JPEG at quality 85.
				if("image/png".equalsIgnoreCase(attachmentPart.getMimeType())) {
					rotatedImage.compress(CompressFormat.PNG, 100, stream);
				}
				else {
					rotatedImage.compress(CompressFormat.JPEG, 85, stream);
				}
				
				// Recycled once compressed, since only the encoded bytes are kept.
				rotatedImage.recycle();
				// LOCATION parts skip the data file because their data uri is the map uri set in
				// GetFilenameTask; only the snapshot's preview is stored.
				boolean isSaved = (type == AttachmentType.LOCATION ? true : 
					saveAttachment(attachmentPart, false, stream.toByteArray(), draftAttachment, attachments));
				if(isSaved) {
					// The source is decoded again at preview size rather than reusing the bitmap
					// that was just recycled.
					shrinkedImage = ImageUtil.shrinkImage(context, uri, 130, false);
					if(shrinkedImage != null) {
						rotatedImage = ImageUtil.rotateImage(shrinkedImage, rotation);
						stream = new ByteArrayOutputStream();
						if("image/png".equalsIgnoreCase(attachmentPart.getMimeType())) {
							rotatedImage.compress(CompressFormat.PNG, 100, stream);
						}
						else {
							rotatedImage.compress(CompressFormat.JPEG, 85, stream);
						}
						rotatedImage.recycle();
						isSaved = saveAttachment(attachmentPart, true, stream.toByteArray(), draftAttachment, attachments);
						if(isSaved) {
							success = true;
						}
					}
				}
			}
			
			// Runs on the background thread and removes the part from the list shared with the
			// handler; onPostExecute in add() then refreshes the listeners.
			if(!success) {
				attachments.remove(attachmentPart);
			}
			
			return success;
		}
	}
	
	/**
	 * Like AttachmentTask, but the full file is streamed into the cache unchanged, so its bytes
	 * are kept exactly, and only the preview is a scaled still image.
	 */
	public static class AttachmentGifTask extends AsyncTask<Void, Void, Boolean> {
		
		private Context context;
		private Uri uri;
		private MultimediaAttachmentPart attachmentPart;
		private List<MultimediaAttachmentPart> attachments;
		private MultimediaAttachment draftAttachment;
		
		public AttachmentGifTask(Context context, Uri uri, MultimediaAttachmentPart attachmentPart, List<MultimediaAttachmentPart> attachments, MultimediaAttachment draftAttachment) {
			this.uri = uri;
			this.context = context;
			this.attachmentPart = attachmentPart;
			this.attachments = attachments;
			this.draftAttachment = draftAttachment;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			int rotation = ImageUtil.getImageOrientation(context, uri);
			boolean success = false;
			// Any exception, including an unreadable uri, is logged and treated as failure, which
			// removes the part below.
			try {
				InputStream is = context.getContentResolver().openInputStream(uri);
				boolean saved = saveAttachment(attachmentPart, false, is, draftAttachment, attachments);
				if(saved) {
					// The preview is decoded from the source as a still bitmap and encoded as JPEG
					// unless the part's type is image/png.
					Bitmap shrinkedImage = ImageUtil.shrinkImage(context, uri, 130, false);
					if(shrinkedImage != null) {
						Bitmap rotatedImage = ImageUtil.rotateImage(shrinkedImage, rotation);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						if("image/png".equalsIgnoreCase(attachmentPart.getMimeType())) {
							rotatedImage.compress(CompressFormat.PNG, 100, stream);
						}
						else {
							rotatedImage.compress(CompressFormat.JPEG, 85, stream);
						}
						rotatedImage.recycle();
						saved = saveAttachment(attachmentPart, true, stream.toByteArray(), draftAttachment, attachments);
						if(saved) {
							success = true;
						}
					}
				}
			}
			catch(Exception e) {
				logger.warn("unable to save gif file", e);
			}
			
			if(!success) {
				attachments.remove(attachmentPart);
			}
			
			return success;
		}
	}
	
	/**
	 * Entry point for every picked or captured uri; a null uri is ignored. It ensures a saved
	 * draft exists, optionally shows a blocking progress dialog, then runs GetFilenameTask and
	 * routes the resolved part by type. The dialog is dismissed once the part is resolved, before
	 * any image or GIF work has finished.
	 */
	public void add(final Context context, final AttachmentType type, final Uri uri, final boolean showProgressDialog) {
		// Taken from the requested type before the task runs, because GetFilenameTask may replace
		// the part's type with one derived from its MIME type.
		final boolean isCameraIntent = type == AttachmentType.TAKE_PHOTO;
		
		if(uri != null) {
			// The draft must be saved first so its id is available to the new parts and the cache.
			if(draftAttachment == null) {
				draftAttachment = new MultimediaAttachment();
				draftAttachment.setType(Type.DRAFT);
				draftAttachment.setConversationId(conversationId);
				draftAttachment.save(activity);
			}
			
			if(showProgressDialog) {
				progressDialog = ProgressDialog.show(context, null, 
													 context.getString(R.string.progress_attachment_loading), true);	
			}
			
			new GetFilenameTask(context, uri, type) {
				@Override
				protected void onPostExecute(final MultimediaAttachmentPart attachment) {
					// A null part means the name, MIME type or size could not be resolved; a draft
					// cleared meanwhile is treated the same way.
					if(attachment != null && draftAttachment != null) {
						AttachmentType attachmentType = attachment.getType();
						if(logger.isInfoEnabled()) {
							logger.debug("Add new Attachment - Type: " + attachment.getType().toString());
							logger.debug("Add new Attachment - Filename: " + attachment.getFileName());
							logger.debug("Add new Attachment - MimeType: " + attachment.getMimeType());
						}
						// Image-like parts are listed at once without files, so listeners show
						// them until AttachmentTask fills in the uris or removes the part.
						if((attachmentType == AttachmentType.IMAGE) || (attachmentType == AttachmentType.TAKE_PHOTO)
								|| (attachmentType == AttachmentType.LOCATION)) {
							attachments.add(attachment);
							fireOnAttachmentsUpdated();
							
							new AttachmentTask(context, uri, attachment, attachments, draftAttachment, attachmentType) {
								@Override
								protected void onPostExecute(Boolean success) {
									// Runs after the task whatever its result.
									if(isCameraIntent) {
										//save the taken photo
										new GalleryActivity.SaveImageTask(context, attachment).execute();
									}
									
									if(!success) {
										Toast.makeText(context, R.string.attachment_unable_to_add_file, Toast.LENGTH_SHORT).show();
									}
									
									fireOnAttachmentsUpdated();
								}
							}.execute();
						}
						
						else if("image/gif".equalsIgnoreCase(attachment.getMimeType())) {
							// handleMiscFile adds the part only if its type is MISC_FILE; the GIF
							// task then caches the file and removes the part from the list if that
							// fails.
							handleMiscFile(attachment.getFileSize(), attachmentType, uri, attachment);
							new AttachmentGifTask(context, uri, attachment, attachments, draftAttachment) {
								@Override
								protected void onPostExecute(Boolean success) {
									if(!success) {
										Toast.makeText(context, R.string.attachment_unable_to_add_file, Toast.LENGTH_SHORT).show();
									}

									fireOnAttachmentsUpdated();
								}
							}.execute();
						}
						
						else {
							// Other files are referenced in place; they get no cache copy or
							// preview.
							handleMiscFile(attachment.getFileSize(), attachmentType, uri, attachment);
						}
					}
					else {
						Toast.makeText(activity, R.string.attachment_unable_to_add_file, Toast.LENGTH_SHORT).show();
					}
					
					// A failure to dismiss is only logged so it cannot break the callback.
					try {
						if(progressDialog != null) {
							progressDialog.dismiss();							
						}
					}
					catch(Exception e) {
						if(logger.isDebugEnabled()) {
							logger.debug("Couldn't dismiss progress dialog: " + e.toString());
						}
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Non-static so it can read the outer draftAttachment and mapsUri. It returns a ready part
	 * only when a filename, a positive size and a MIME type were all found and a draft exists;
	 * otherwise it returns null.
	 */
	public class GetFilenameTask extends AsyncTask<Void, Void, MultimediaAttachmentPart> {
		
		private String filename;
		private Uri uri;
		private Context context;
		private long size;
		private AttachmentType attachmentType;
			
		public GetFilenameTask(Context context, Uri uri, AttachmentType type) {
			this.uri = uri;
			this.context = context;
			this.attachmentType = type;
		}
		
		@Override
		protected MultimediaAttachmentPart doInBackground(Void... params) {
			String mimeType = null;
			// Content uris are asked for their display name, MIME type and size first; any failure
			// here falls through to the fallbacks below.
			if("content".equalsIgnoreCase(uri.getScheme())) {
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(uri, null, null, null, null);
					if(cursor != null) {
						int filenameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						int mimeTypeIndex = cursor.getColumnIndex("mime_type");
						int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
						if(cursor.moveToFirst()) {
							if(filenameIndex > -1) {
								filename = cursor.getString(filenameIndex);	
							}						
							if((mimeTypeIndex > -1) && !cursor.getString(mimeTypeIndex).equals("image/*")) {
								mimeType = cursor.getString(mimeTypeIndex);								
							}									
							if(sizeIndex > -1) {
								size = cursor.getLong(sizeIndex);
							}
						}
					}			
				}
				catch(Exception e) {
					if(logger.isDebugEnabled()) {
						logger.debug("Couldn't get filename from cursor: " + e.toString());
					}
				}
			}
			
			// Sources are tried in order: provider columns, last path segment, MediaStore, then
			// the extension; a file uri ending in "IMG_1.jpg" yields that name and, through
			// getMimeType, image/jpeg.
			if(filename == null) {
				filename = uri.getLastPathSegment();				
			}
			
			// A name without a dot cannot give a MIME type, so MediaStore is asked, and when it
			// answers its values overwrite all three fields.
			if(filename == null || !filename.contains(".")) {
				MediaStoreData mediaStoreData = getMediaStoreData(uri);
				
				if(mediaStoreData == null && "com.android.gallery3d.provider".equals(uri.getHost())) {
					//retry with the google gallery provider
					uri = Uri.parse(uri.toString().replace("com.android.gallery3d.provider", "com.google.android.gallery3d.provider"));
					mediaStoreData = getMediaStoreData(uri);
				}
				
				if(mediaStoreData != null) {
					filename = mediaStoreData.filename;
					mimeType = mediaStoreData.mimeType;
					size = mediaStoreData.size;
				}
			}
								
			// Still zero means no source reported a size, so the file's own stat size is read; a
			// part whose size stays zero or less is rejected below.
			if(size == 0) {
				ParcelFileDescriptor fileDescriptor = null;
				try {
					fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
					if(fileDescriptor != null) {
						size = fileDescriptor.getStatSize();
						fileDescriptor.close();
					}
				} 
				catch (Exception ex) {
					if(logger.isDebugEnabled()) {
						logger.debug("openFileDescriptor failed: " + ex.toString());
					}
				}
			}
			
			if(mimeType == null && filename != null) {
				//try to get mimetype to determine file type from filename
				mimeType = getMimeType(filename);
			}
			
			// The picked type is replaced by one derived from the MIME type, except for LOCATION,
			// which must stay so the map uri is set below.
			if((attachmentType != AttachmentType.LOCATION) && (mimeType != null)) {
				attachmentType = AttachmentType.from(mimeType);
			}
			
			MultimediaAttachmentPart attachment = null;
			
			if((filename != null) && (draftAttachment != null) && (size > 0) && (mimeType != null)) {
				attachment = new MultimediaAttachmentPart(attachmentType);
				attachment.setFileName(filename);					
				attachment.setMimeType(mimeType);				
				attachment.setAttachmentId(draftAttachment.getId());
				// The long size is narrowed to int here, so sizes beyond the int range do not
				// survive the cast.
				attachment.setFileSize((int) size);
				
				if(attachmentType == AttachmentType.LOCATION) {
					attachment.setDataUri(mapsUri);					
				}
			}
					
			return attachment;
		}	
	}
	
	/**
	 * Queries the uri for MediaStore name, type and size. It returns null when the cursor is null
	 * or empty, or when any of the columns is missing, since getColumnIndexOrThrow then throws and
	 * the exception is caught and logged.
	 */
	public MediaStoreData getMediaStoreData(Uri uri) {		
		MediaStoreData mediaStoreData = null;
		try {
			String[] proj = { MediaStore.MediaColumns.DATA,
							  MediaStore.MediaColumns.MIME_TYPE,
							  MediaStore.MediaColumns.SIZE,
							  MediaStore.MediaColumns.DISPLAY_NAME
			};
			Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
	    if(cursor != null && cursor.moveToFirst()) {
	      mediaStoreData = new MediaStoreData();
	      int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
	      mediaStoreData.filename = cursor.getString(columnIndex);
	      int mimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
	      mediaStoreData.mimeType = cursor.getString(mimeTypeIndex);
	      int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
	      mediaStoreData.size = cursor.getLong(sizeIndex);
	      cursor.close();
	    }
		}
    catch(Exception e) {
    	logger.error("failed to get data from mediastore", e);
    }
		
		return mediaStoreData;
	}
	
	/**
	 * Listeners are never removed, and the same listener added twice is notified twice.
	 */
	public void addAttachmentListener(AttachmentListener listener) {
		attachmentListeners.add(listener);
	}
	
	/**
	 * Adds an existing stored part to the draft, downloading it first when it has no data uri and
	 * autoDownload is set; a null part is ignored. In the download path the part is re-read from
	 * storage by attachment id and part id, and the draft is saved and listeners notified
	 * afterwards; the direct path leaves both to the caller.
	 */
	public void addAttachmentPart(final Context context, final MultimediaAttachmentPart part, boolean autoDownload) {
		if(part == null) {
			return;
		}
		
		if(draftAttachment == null) {
			draftAttachment = new MultimediaAttachment();
			draftAttachment.setType(Type.DRAFT);
			draftAttachment.setConversationId(conversationId);
			draftAttachment.save(activity);
		}
				
		if(part.getDataUri() == null && autoDownload) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return AttachmentDownloadService.downloadAttachmentPart(context,part);
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					// A failed download or a draft cleared during it drops the part without
					// notice.
					if(result && draftAttachment != null) {
						for(MultimediaAttachmentPart attachmentPart : MultimediaAttachmentPart.list(context, part.getAttachmentId())) {
							if(attachmentPart.getPartId() == part.getPartId()) {
								addAttachmentPart(attachmentPart);
								break;
							}
						}
						
						if(hasAttachments()) {
							save();
							fireOnAttachmentsUpdated();
						}
					}
					else {
						return;
					}
				}
			}.execute();
		}
		else {
			addAttachmentPart(part);
		}
	}

	/**
	 * Copies type, uris, name, MIME type and sizes into a fresh part, so the source part's ids are
	 * not carried over; save() later assigns the draft id. A missing preview size is measured from
	 * the preview file and stays unset if that fails.
	 */
	private void addAttachmentPart(MultimediaAttachmentPart part) {
		 MultimediaAttachmentPart newPart = new MultimediaAttachmentPart(part.getType());
		 newPart.setPreviewUri(part.getPreviewUri());
		 newPart.setDataUri(part.getDataUri());
		 newPart.setFileName(part.getFileName());
		 newPart.setMimeType(part.getMimeType());
		 newPart.setFileSize(part.getFileSize());
		 
	   if(part.getPreviewUri() != null && part.getPreviewSize() <= 0) {
	  	 ParcelFileDescriptor fileDescriptor = null;
	  	 try {
	  		 fileDescriptor = App.getContext().getContentResolver().openFileDescriptor(part.getPreviewUri(), "r");
	  		 if(fileDescriptor != null) {
	      	 newPart.setPreviewSize((int) fileDescriptor.getStatSize());
	      	 fileDescriptor.close();
	  		 }
	  	 } 
	  	 catch (Exception ex) {
	  		 if(logger.isDebugEnabled()) {
	  			 logger.debug("Couldn't get file file size from uri: " + ex.toString());
	  		 }
	  	 }
	   }
	   else {
	  	 newPart.setPreviewSize(part.getPreviewSize());
	   }
	   attachments.add(newPart);
   }
	
	/**
	 * Looks up each attachment by uuid and adds all of its parts with downloading enabled; unknown
	 * uuids are skipped and isLocation forces every part to LOCATION. Listeners are notified once
	 * at the end, and again by each download that finishes.
	 */
	public void addAttachmentParts(Context context, boolean isLocation, String... uuids) {
		boolean updated = false;
		for(String uuid : uuids) {
			MultimediaAttachment attachment = MultimediaAttachment.getAttachment(context, uuid);
			if(attachment != null) {
				for(MultimediaAttachmentPart part : MultimediaAttachmentPart.list(context, attachment.getId())) {
					if(isLocation) {
						part.setType(AttachmentType.LOCATION);
					}
					addAttachmentPart(context, part, true);
					updated = true;
				}
			}
		}
		
		if(updated) {
			fireOnAttachmentsUpdated();
		}
	}
	
	/**
	 * Rebuilds parts from an existing message's attachments, numbering them 1, 2, 3 in order;
	 * entries of type 0 are skipped and take no number. Sizes come from each file descriptor, and
	 * type 1 entries also use their data uri and size as preview. Nothing is downloaded, and
	 * listeners are notified once if anything was added.
	 */
	public void addAttachmentParts(Context context, long messageId) {
		boolean updated = false; 
		int id = 1;
		
		SmsMmsMessage message = MessageManager.getMessage(context, messageId, 1);
		for(MessageAttachment messageAttachment : message.getAttachments()) {
			if(messageAttachment.getType() == 0) {
				continue;
			}
			
			MultimediaAttachmentPart attachmentPart = new MultimediaAttachmentPart(AttachmentType.from(messageAttachment.getContentType()));
			
			try {
				ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(messageAttachment.getUri(), "r");
				if(fileDescriptor != null) {
					attachmentPart.setFileSize((int) fileDescriptor.getStatSize());
					attachmentPart.setPreviewSize(0);
					fileDescriptor.close();
				}
			} 
			catch (Exception ex) {
				ex.printStackTrace();
				if(logger.isDebugEnabled()) {
					logger.debug("Attachment from mms - Couldn't get file file size from url: " + ex.toString());
				}
			}
			
			attachmentPart.setPartId(id++);
			attachmentPart.setMimeType(messageAttachment.getContentType());
			if(messageAttachment.getType() == 1) {
				attachmentPart.setPreviewUri(messageAttachment.getUri());
				attachmentPart.setPreviewSize(attachmentPart.getFileSize());
			}
			attachmentPart.setDataUri(messageAttachment.getUri());
			attachmentPart.setFileName(messageAttachment.getFileName());			
			addAttachmentPart(context, attachmentPart, false);
			updated = true;
		}
		
		if(updated) {
			fireOnAttachmentsUpdated();
		}
	}
	
	public void attachFile() {
		// Same cap of four parts as attachImage and takePhoto; further requests are ignored
		// without notice.
		if (attachments.size() >= 4) {
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		// The attachment type id doubles as the request code, so handleResult can map it back with
		// AttachmentType.from.
		activity.startActivityForResult(intent, AttachmentType.MISC_FILE.id);
	}
	
	public void attachImage() {
		int numAttachments = attachments.size();
		
		if(numAttachments >= 4) {
			return;
		}
		
		Intent intent = new Intent(activity, CustomGalleryActivity.class);
		// The gallery may pick only the free slots, e.g. 3 when one part is already attached.
		intent.putExtra("max_select", 4-numAttachments);
		activity.startActivityForResult(intent, AttachmentType.IMAGE.id);
	}
	
	public void attachLocation() {
		// The map screen is offered only when the location plugin package is installed;
		// getApplicationInfo throws when it is not, which leaves this null and shows the install
		// prompt instead.
		ApplicationInfo mapApplicationInfo = null;
		
		try {
			if(activity.getPackageManager() != null) {
				mapApplicationInfo = activity.getPackageManager().getApplicationInfo("com.zenmevia.android.sms.plugin.location", 0);
			}
		} catch(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug("location plugin app isn't installed on device" + e.toString());
			}
		}
		
		if(mapApplicationInfo != null) {
			Intent mapIntent = new Intent(activity, MapsActivity.class);
			mapIntent.putExtra("edit_location_mode", true);
			activity.startActivityForResult(mapIntent, AttachmentType.LOCATION.id);
		}
		else {
			AlertDialog.Builder builder = AlertUtil.createThemedDialog(activity, R.string.dialog_location_plugin_install_title, R.string.dialog_location_plugin_install_text, false);
			builder.setPositiveButton(R.string.button_download_text, new OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Opens the plugin's store listing; if no app can open it, this is only
						// logged.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenmevia.android.sms.plugin.location")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
					}
					catch(Exception e) {
						if(logger.isDebugEnabled()) {
							logger.debug("couldn't open Play Store");
						}
					}
				}
			});
			builder.setNegativeButton(R.string.button_cancel_text, null);
			builder.show();						
		}
	}
	
	public void takePhoto() {
		if (attachments.size() >= 4) {
			return;
		}
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri outputFileUri = Uri.parse("file://" + ATTACHMENT_TMP_FILE);
		// Before Android N a plain file uri is passed to the camera; from N on, file uris may not
		// be exposed to other apps, so the temp file is wrapped by the app's FileProvider, whose
		// authority is the package name plus ".provider".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		} else {
			File file = new File(outputFileUri.getPath());
			outputFileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivityForResult(intent, AttachmentType.TAKE_PHOTO.id);		
	}
	
	/**
	 * Drops the draft and parts from memory only; stored records and cache files stay as they are.
	 */
	public void clear() {
		draftAttachment = null;
		attachments.clear();
		fireOnAttachmentsUpdated();
	}
	
	/**
	 * Deletes each stored part, then the draft's cache folder and record, leaving the handler with
	 * no draft.
	 */
	public void deleteAllAttachments() {
		for(MultimediaAttachmentPart part : attachments) {
			part.delete(activity);
		}
		
		attachments.clear();
		fireOnAttachmentsUpdated();
		
		if(attachments.size() == 0 && draftAttachment != null) {
			AttachmentCache.deleteFolder(draftAttachment.getId());
			draftAttachment.delete(activity);
			draftAttachment = null;
		}
	}
	
	/**
	 * Deletes the stored part at index and removes it; an index at or past the end is ignored.
	 * Whenever the list ends up empty, the draft's cache folder and record are deleted too, even
	 * if this call removed nothing.
	 */
	public void deleteAttachment(int index) {
		if(attachments.size() > index) {
			attachments.get(index).delete(activity);
			attachments.remove(index);
			fireOnAttachmentsUpdated();
		}
		
		if(attachments.size() == 0 && draftAttachment != null) {
			AttachmentCache.deleteFolder(draftAttachment.getId());
			draftAttachment.delete(activity);
			draftAttachment = null;
		}
	}
	
	/**
	 * Returns null for any index outside the list instead of throwing.
	 */
	public MultimediaAttachmentPart getAttachmentAt(int index) {
		try {
			return attachments.get(index);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public int getAttachmentCount() {
		return attachments.size();
	}
	
	/**
	 * Returns the live list; changes made through it bypass listener notification.
	 */
	public List<MultimediaAttachmentPart> getAttachments() {
		return attachments;
	}
	
	public MultimediaAttachment getDraftAttachment() {
		return draftAttachment;
	}

	/**
	 * Maps an activity result back to its attachment type through the request code and feeds the
	 * resulting uri, or several file paths, into add(). For IMAGE, MISC_FILE and LOCATION results
	 * it expects a non-null data Intent.
	 */
	@SuppressLint("NewApi")
	public void handleResult(Context context, int requestCode, final Intent data) {		
		Uri uri = null;
		AttachmentType attachmentType = AttachmentType.from(requestCode);
		
		String[] path = null;
		
		// Cleared first so a map uri from an earlier result cannot carry over into this one.
		mapsUri = null;
		
		if(attachmentType == AttachmentType.TAKE_PHOTO) {
			// A photo written to the temp file is used directly; otherwise the newest image in
			// MediaStore by date added is taken as the captured one.
			File photo = new File(ATTACHMENT_TMP_FILE);
			if(photo.exists()) {
				uri = Uri.fromFile(photo);
			} else {
				Cursor cursor = activity.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{
						MediaStore.Images.ImageColumns._ID
					},
					null, null, MediaStore.Images.ImageColumns.DATE_ADDED +" DESC");

				if (cursor !=null) {
					if (cursor.moveToFirst()){
						uri = Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
					}
					cursor.close();
				}
			}

		} 
		
		else if(attachmentType == AttachmentType.IMAGE || attachmentType == AttachmentType.MISC_FILE) {
			// Set by the custom gallery when it could not open; the system picker is launched
			// instead and this result ends here. If ACTION_PICK has no handler, a chooser for
			// ACTION_GET_CONTENT is tried.
			boolean fallback = data.getBooleanExtra("failed_open_custom_gallery", false);
			
			if(fallback) {
				//custom gallery couldn't be opened, fall back to the system image picker
				try {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					activity.startActivityForResult(intent, AttachmentType.IMAGE.id);
				}
				catch(Exception e) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent = Intent.createChooser(intent, null);
					activity.startActivityForResult(intent, AttachmentType.IMAGE.id);
				}
				return;				
			}	
			else {
				// The custom gallery returns file paths for a multi-selection; each is added
				// without a progress dialog, and path stays non-null, which skips the single-uri
				// step below.
				path = data.getStringArrayExtra("image_paths");
				if(path != null) {
					for(String imagePath : path) {
						add(context, attachmentType, Uri.fromFile(new File(imagePath)), false);
					}
				}
				else {
					uri = data.getData();
				}
			}
		} 
		
		else if(attachmentType == AttachmentType.LOCATION) {
			// For LOCATION the temp image is the source for the part's preview, and the map uri
			// from the result becomes its data uri.
			File photo = new File(ATTACHMENT_TMP_FILE);
			if(photo.exists()) {
				uri = Uri.fromFile(photo);
			}

			mapsUri = data.getData();
		}
		
		if(path == null && uri != null && uri.getHost() != null) {
			// Media document uris get their grant persisted, keeping only the read and write flags
			// from the result, so the uri stays readable later; a failure is only logged.
			if(uri.getHost().equals("com.android.providers.media.documents")) {
				//persist the granted read/write permission on the document uri
				try {
					int modeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					App.getContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);
				}
				catch(Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("Couldn't grant permission on uri: " + e.toString());
					}
				}
			}
			// A single result is resolved with a progress dialog shown.
			add(context, attachmentType, uri, true);
		}
	}

	public boolean hasAttachments() {
		return (attachments.size() > 0);
	}
	
	/**
	 * Reloads the saved draft for the current conversation on a worker thread, replacing the list,
	 * then notifies listeners through a Handler bound to the calling thread, which must have a
	 * Looper.
	 */
	public void loadDraftMessage() {		
		final Handler handler = new Handler();
		
	  new Thread() {	
	  	@Override
	  	public void run() {
				draftAttachment = MultimediaAttachment.loadDraft(activity, conversationId);
				attachments.clear();
				
				if(draftAttachment != null) {
					attachments.addAll(MultimediaAttachmentPart.list(activity, draftAttachment.getId()));
				}
				
    		handler.post(new Runnable() {
      		@Override
      		public void run() {
      			fireOnAttachmentsUpdated();
      		}
    		});
	  	}
	  }.start();
	}

	/**
	 * Turns an existing message back into a draft on a worker thread: it creates a new saved
	 * draft, moves the message's parts into it, deletes the old attachment record and the message,
	 * then posts the body and new parts to the listeners and sends an ordered MESSAGE_SENT
	 * broadcast for the conversation, limited to this app's package.
	 */
	public void loadMessage(long smsMmsId) {		
		final long messageId = smsMmsId;
		
		final Handler handler = new Handler();
		
		new Thread() {	
			@Override
			public void run() {
				final SmsMmsMessage message = MessageManager.getMessage(activity, messageId, 0);
				
				MultimediaAttachment attachment = MultimediaAttachment.getAttachment(activity, messageId);
				draftAttachment = new MultimediaAttachment();
				draftAttachment.setType(Type.DRAFT);
				draftAttachment.setConversationId(conversationId);
				draftAttachment.save(activity);
				attachments.clear();

				if(draftAttachment != null) {
					for(MultimediaAttachmentPart part : (attachment != null ? MultimediaAttachmentPart.list(activity, attachment.getId()) : new ArrayList<MultimediaAttachmentPart>())) {
						// Each part is deleted under its old record and saved again under the
						// draft with its id reset to 0; for INCOMING attachments only parts with
						// error code 0 are kept, the rest are just deleted.
						part.delete(activity);
						if(part.getErrorCode() == 0 || attachment.getType() != Type.INCOMING) {
				    	attachments.add(part);
				    	part.setId(0);
				    	part.setAttachmentId(draftAttachment.getId());
				    	part.save(activity);
			    	}
					}
					
					if(attachment != null) {
						attachment.delete(activity);
					}
					if(message != null) {
						MessageSyncUtil.delete(activity, message);
						MessageManager.deleteMessage(activity, message, false);
					}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(message != null) {
								fireOnUpdateText(message.getBody());		
							}
							fireOnAttachmentsUpdated();
						}
					});	
					
					Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_SENT");
					intent.putExtra("thread_id", conversationId);
					intent.setPackage(activity.getPackageName());
					activity.sendOrderedBroadcast(intent, null);
				}
			}
		}.start();
	}

	/**
	 * Opens the part's data uri in an app that handles its MIME type, granting it read access; a
	 * missing handler is only logged and an index past the end is ignored.
	 */
	public void openAttachment(int index) {
		if(attachments.size() > index) {
			MultimediaAttachmentPart attachment = attachments.get(index);
			try {
				Uri dataUri = attachment.getDataUri();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(dataUri, attachment.getMimeType());
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				activity.startActivity(intent);
			}
			catch(Exception e) {
				logger.error("no suitable activity found", e);
			}
		}
	}

	/**
	 * Requires a draft record. It saves the draft, then stamps every part with the draft id and
	 * saves it; one failing part makes the result false, but the remaining parts are still saved.
	 */
	public boolean save() {
		boolean success = draftAttachment.save(activity);
		if(success) {
			success = true;
			for(MultimediaAttachmentPart attachment : attachments) {
				attachment.setAttachmentId(draftAttachment.getId());
				if(!attachment.save(activity)) {
					success = false;
				}
			}
		}
		
		return success;
	}
	
  /**
   * A null conversation is ignored; otherwise its thread id is passed on.
   */
  public void setConversationId(Conversation conversation){
  	if (conversation==null){
  	  return;
  	} 

  	String[] numbers = null; 
  	if (conversation.getRecipients() != null) {
  		numbers = new String[conversation.getRecipients().size()];
  		for(int i = 0; i < numbers.length; i++) {
  			String number = conversation.getRecipients().get(i).getNumber();
  			if(number != null) {
  				numbers[i] = number;
  			}
  		}
  	}

  	setConversationId(conversation.getThreadId());
  }
  
	/**
	 * Also moves an existing draft record to the new conversation in memory; the change is stored
	 * on the next save().
	 */
	public void setConversationId(long conversationId) {
		this.conversationId = conversationId;
		if(draftAttachment != null) {
			draftAttachment.setConversationId(conversationId);
		}
	}
	
	/**
	 * An index past the end is ignored.
	 */
	public void showDetails(int index) {
		if(attachments.size() > index) {
			final MultimediaAttachmentPart attachment = attachments.get(index);
			new AttachmentDetailDialog(activity, attachment).show();
		}
	}
}
