/*
 * Keeps the attachments of one conversation's draft multimedia message as a DRAFT
 * MultimediaAttachment record plus an in-memory list of its parts. UI-thread callers and worker
 * threads share and change this state without locking. addNewAttachment launches a picker whose
 * result goes through handleResult into add. add works out a file name, size and MIME type, then
 * either shrinks images on a background thread into cached data and preview files or keeps a
 * reference to other files. A draft can be reloaded from storage or rebuilt from an existing
 * message, and send turns it into an OUTGOING record tied to a newly inserted message; changes are
 * reported through AttachmentListener.
 */
package com.zenmevia.android.sms.messaging.attachment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.dialog.AttachmentDetailDialog;
import com.zenmevia.android.sms.dialog.FeedbackDialog;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.sms.net.ConnectivityReceiver;
import com.zenmevia.android.sms.util.ImageUtil;
import com.zenmevia.android.sms.util.MessageSyncUtil;
import com.zenmevia.android.sms.util.ShownFeedbackPreferences;
import com.zenmevia.android.sms.util.SmileyParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DraftAttachmentHandler {

	public static final String INTENT_ACTION_RETRY_MESSAGE = "com.zenmevia.android.sms.multimedia.RETRY_MESSAGE";

	/**
	 * Size limit passed to ImageUtil.shrinkImage for the full image; THUMBNAIL_SIZE is used the
	 * same way for the preview file.
	 */
	private static final int IMAGE_SIZE = 960;
	private static final int THUMBNAIL_SIZE = 130;

	/**
	 * When a content URI with this host gives no MediaStore row, add swaps in CORRECT_GALLERY_URI
	 * and queries once more.
	 */
	private static final String WRONG_GALLERY_URI = "com.android.gallery3d.provider";
	private static final String CORRECT_GALLERY_URI = "com.google.android.gallery3d.provider";

	private static final String sdPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Fixed path given to the camera app as its output; handleResult checks whether this file
	 * exists to choose between it and the newest MediaStore image.
	 */
	private static final String CAMERA_TMP_FILE = sdPath + "/.tmp.jpg";

	/**
	 * Read once from resources at class load; add applies it only to non-image files, since images
	 * are re-encoded instead.
	 */
	private static final int MAX_FILE_SIZE = App.getContext().getResources()
			.getInteger(R.integer.max_attachment_size);

	/**
	 * Null until a draft is loaded, rebuilt or created by the first add; send and the delete
	 * methods set it back to null.
	 */
	private MultimediaAttachment draftAttachment = null;
	/**
	 * Indexes given to deleteAttachment, openAttachment, showDetails and getAttachmentAt refer to
	 * this list, and its size at cache time is passed to AttachmentCache as a slot number.
	 */
	private List<MultimediaAttachmentPart> attachments = new ArrayList<MultimediaAttachmentPart>();
	private Activity activity;
	private long conversationId;
	private ProgressDialog progressDialog;

	private AttachmentListener attachmentListener;

	public DraftAttachmentHandler(Activity activity, AttachmentListener attachmentListener) {
		this.activity = activity;
		this.attachmentListener = attachmentListener;
	}

	/**
	 * Only updates the draft in memory; save() is what persists the new id.
	 */
	public void setConversationId(long conversationId) {
		this.conversationId = conversationId;
		if (draftAttachment != null) {
			draftAttachment.setConversationId(conversationId);
		}
	}

	/**
	 * Forgets in-memory state only; no stored record or cache file is deleted.
	 */
	public void clear() {
		draftAttachment = null;
		attachments.clear();
	}

	public void loadDraftMessage() {

		// Bound to the calling thread's Looper, so this must be called from a thread that has one,
		// such as the UI thread; the update callback runs there.
		final Handler handler = new Handler();

		Thread t = new Thread() {

			@Override
			public void run() {

				// Replaces any draft in memory; if none is stored, draftAttachment becomes null
				// and the listener is not called.
				draftAttachment = MultimediaAttachment.loadDraft(activity, conversationId);
				attachments.clear();
				if (draftAttachment != null) {
					attachments.addAll(MultimediaAttachmentPart.list(activity,
							draftAttachment.getId()));
					handler.post(new Runnable() {

						@Override
						public void run() {
							updateAttachments();
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * Turns an existing message back into an editable draft: usable parts are copied under a fresh
	 * DRAFT record, then the original attachment and message are removed.
	 */
	public void loadMessage(final long messageId) {

		final Handler handler = new Handler();

		Thread t = new Thread() {

			@Override
			public void run() {

				final SmsMmsMessage message = MessageManager.getMessage(activity, messageId, 0);
				final MultimediaAttachment att = MultimediaAttachment.getAttachment(activity,
						messageId);

				// Created and saved first so the draft has an id before any copied part is pointed
				// at it.
				draftAttachment = new MultimediaAttachment();
				draftAttachment.setType(MultimediaAttachment.Type.DRAFT);
				draftAttachment.setConversationId(conversationId);
				draftAttachment.save(activity);

				attachments.clear();
				if (draftAttachment != null) {

					for (MultimediaAttachmentPart part : (att != null ? MultimediaAttachmentPart.list(activity,
							att.getId()) : new ArrayList<MultimediaAttachmentPart>())) {

						// Each part is deleted under its old id; only parts with error code 0 are
						// saved again as new rows (id 0) under the draft, the others are dropped.
						part.delete(activity);

						if (part.getErrorCode() == 0) {
							attachments.add(part);
							part.setId(0l);
							part.setAttachmentId(draftAttachment.getId());
							part.save(activity);
						}
					}
					if (att != null) {
						att.delete(activity);
					}

					if (message != null) {
						MessageSyncUtil.delete(activity, message);
						MessageManager.deleteMessage(activity, message);
					}

					handler.post(new Runnable() {

						@Override
						public void run() {

							if (message != null) {
								// Puts the removed message's body back into the composer before
								// the list refreshes.
								attachmentListener.onUpdateText(message.getBody());
							}

							updateAttachments();
						}
					});

					Intent i = new Intent("com.zenmevia.android.sms.MESSAGE_SENT");
					i.putExtra("thread_id", conversationId);
					activity.sendOrderedBroadcast(i, null);
				}

			}
		};
		t.start();
	}

	public void addNewAttachment() {

		// Each launch uses type.id as request code, which handleResult maps back with
		// AttachmentType.from.
		final AttachmentsAdapter adapter = new AttachmentsAdapter(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.add_attachment);
		builder.setIcon(R.drawable.ic_dialog_attach);
		builder.setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				AttachmentType type = adapter.getItem(which);

				switch (type) {

					case IMAGE: {
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.setType("image/*");
						Intent chooser = Intent.createChooser(i, null);
						activity.startActivityForResult(chooser, type.id);
						break;
					}

					case TAKE_PHOTO: {
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + CAMERA_TMP_FILE));
						activity.startActivityForResult(i, type.id);
						break;
					}

					case MISC_FILE: {
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.addCategory(Intent.CATEGORY_OPENABLE);
						i.setType("*/*");
						activity.startActivityForResult(i, type.id);
						break;
					}

					// A smiley is not an attachment; the chosen text goes to the listener for
					// insertion.
					case ADD_SMILEY: {

						SmileyParser.showSmileyDialog(activity,
								new SmileyParser.OnSmileySelectedListener() {

									@Override
									public void onSmileySelected(String smiley) {
										attachmentListener.onSmileyAdded(smiley);
									}
								});

						break;
					}
					default:
						break;
				}
			}
		});
		builder.show();
	}

	public void handleResult(int requestCode, Intent data) {

		// requestCode must be one of the ids used in addNewAttachment; for IMAGE and MISC_FILE,
		// data must be non-null because its getData is read.
		AttachmentType type = AttachmentType.from(requestCode);
		Uri uri = null;

		if (type == AttachmentType.TAKE_PHOTO) {

			// Handle photo from camera

			File file = new File(CAMERA_TMP_FILE);
			if (file.exists()) {

				uri = Uri.fromFile(file);

			} else {

				// The temp file was not written, use the newest image
				// from the MediaStore instead

				Cursor c = activity.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, null,
						null, "date_added DESC");

				// Rows are sorted by date_added descending, so the first one is the most recently
				// added image; with no rows uri stays null.
				if (c.moveToFirst()) {

					int idColumn = c.getColumnIndex(MediaStore.Images.Media._ID);
					String imgId = c.getString(idColumn);
					uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgId);
				}
				c.close();
			}
		}

		// Handle image or file picked by the user
		if ((type == AttachmentType.IMAGE) || (type == AttachmentType.MISC_FILE)) {
			uri = data.getData();
		}

		// A null uri makes add do nothing.
		add(type, uri);
	}

	/**
	 * Resolution order: the last path segment as name; if it has no dot, MediaStore name, type and
	 * size (retrying with the rewritten gallery host); then the size from a file descriptor. A
	 * missing name or a size of 0 or less rejects the file with a toast.
	 */
	public void add(AttachmentType type, Uri uri) {

		String filename;
		long size = 0;
		String mimeType = null;

		if (uri != null) {

			// The draft is created and saved here, before the file has been checked.
			if (draftAttachment == null) {
				draftAttachment = new MultimediaAttachment();
				draftAttachment.setType(MultimediaAttachment.Type.DRAFT);
				draftAttachment.setConversationId(conversationId);
				draftAttachment.save(activity);
			}

			filename = uri.getLastPathSegment();

			// For example a URI ending in a segment like "photo.jpg" keeps that name and gets its
			// MIME type from the extension later, while one ending in a bare id is looked up in
			// MediaStore.
			if ((filename == null) || (filename.contains(".") == false)) {

				MediaStoreData data = getMediaStoreData(uri);

				if (data == null && WRONG_GALLERY_URI.equals(uri.getHost())) {
					uri = Uri
							.parse(uri.toString().replace(WRONG_GALLERY_URI, CORRECT_GALLERY_URI));
					data = getMediaStoreData(uri);
				}

				if (data != null) {
					filename = data.filename;
					mimeType = data.mimeType;
					size = data.size;
				}
			}

			// size still unknown, try to open the uri and read its size
			if (size == 0) {
				// Any failure to open leaves size at 0, so the file is rejected just below.
				try {
					ParcelFileDescriptor fds = activity.getContentResolver().openFileDescriptor(uri,
							"r");
					size = fds.getStatSize();
					fds.close();
				} catch (Exception ignored) {}
			}

			if ((filename == null) || (size <= 0)) {
				Toast.makeText(activity, R.string.attachment_unable_to_add_file, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (mimeType == null) {
				mimeType = getMimeType(filename);
			}

			// The branch below depends on the type derived from the MIME type, not on which picker
			// produced the URI.
			final AttachmentType attachmentType = AttachmentType.from(mimeType);

			final MultimediaAttachmentPart attachment = new MultimediaAttachmentPart(attachmentType);

			attachment.setFileName(filename);
			attachment.setMimeType(mimeType);
			attachment.setAttachmentId(draftAttachment.getId());

			if ((attachmentType == AttachmentType.IMAGE)
					|| (attachmentType == AttachmentType.TAKE_PHOTO)) {

				// The part is shown at once, before its files exist, and is removed again if
				// encoding or caching fails.
				attachments.add(attachment);
				updateAttachments();

				final Handler handler = new Handler();
				final Uri imageUri = uri;

				Thread t = new Thread() {

					boolean success = false;

					@Override
					public void run() {

						// The orientation is read once so that the full image and the thumbnail
						// get the same rotation.
						int rotate = ImageUtil.getImageOrientation(activity, imageUri);

						Bitmap image = ImageUtil.shrinkImage(activity, imageUri, IMAGE_SIZE, false);

						if (image != null) {
							image = ImageUtil.rotateImage(image, rotate);

							ByteArrayOutputStream os = new ByteArrayOutputStream();
							// PNG sources are re-encoded as PNG at quality 100, all others as JPEG
							// at quality 85; the part's file name and MIME type are not changed.
							if ("image/png".equalsIgnoreCase(attachment.getMimeType())) {
								image.compress(Bitmap.CompressFormat.PNG, 100, os);
							} else {
								image.compress(Bitmap.CompressFormat.JPEG, 85, os);
							}
							image.recycle();

							// A thumbnail is made only after the full image is cached, and success
							// needs both to be cached.
							if (saveAttachment(attachment, false, os.toByteArray())) {

								image = ImageUtil.shrinkImage(activity, imageUri, THUMBNAIL_SIZE,
										false);
								if (image != null) {
									image = ImageUtil.rotateImage(image, rotate);

									os = new ByteArrayOutputStream();
									if ("image/png".equalsIgnoreCase(attachment.getMimeType())) {
										image.compress(Bitmap.CompressFormat.PNG, 100, os);
									} else {
										image.compress(Bitmap.CompressFormat.JPEG, 85, os);
									}
									image.recycle();

									if (saveAttachment(attachment, true, os.toByteArray())) {
										success = true;
									}
								}
							}
						}

						if (!success) {
							attachments.remove(attachment);
						}

						// Copied into a final local so the posted Runnable can read it.
						final boolean fSuccess = success;
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!fSuccess) {
									Toast.makeText(activity,
											R.string.attachment_unable_to_add_file,
											Toast.LENGTH_SHORT).show();
								}

								updateAttachments();
							}
						});
					}

				};
				t.start();
			} else {

				// Only a MISC_FILE type within the limit is kept; over the limit the user gets a
				// toast.
				if (size > MAX_FILE_SIZE) {
					Toast.makeText(activity, R.string.exceed_message_size_limitation,
							Toast.LENGTH_SHORT).show();
				} else {
					if (attachmentType == AttachmentType.MISC_FILE) {
						// The picked content URI itself is stored as the data; the file is not
						// copied into the cache.
						attachment.setDataUri(uri);
						// The cast loses nothing, because size is at most MAX_FILE_SIZE, which is
						// an int.
						attachment.setFileSize((int) size);
						attachments.add(attachment);
						updateAttachments();
					}
				}

			}
		}
	}

	/**
	 * Writes data into the current draft's cache folder, with preview choosing the thumbnail slot
	 * and the list size as the slot number. The upload log is cleared on every call, so it only
	 * holds the last file; without a draft, false is returned.
	 */
	private boolean saveAttachment(MultimediaAttachmentPart attachment, boolean preview, byte[] data) {

		boolean saved = false;

		ShownFeedbackPreferences.clearUploadLog();

		// A size of -1 in the log marks null data.
		int size = (data != null) ? data.length : -1;
		String log = String.format("filename: %s, type: %s, size: %d", attachment.getFileName(),
				attachment.getMimeType(), size);
		ShownFeedbackPreferences.appendUploadLog(log);

		if (draftAttachment != null) {

			AttachmentCache.SavedFileInfo info = AttachmentCache.saveCacheFile(preview, true,
					draftAttachment.getId(), attachments.size(), attachment.getFileName(), data);

			saved = saveAttachmentInfo(attachment, preview, info);
		}

		return saved;
	}

	/**
	 * A successful result's URI and size go to the part's preview fields or data fields, depending
	 * on preview.
	 */
	private boolean saveAttachmentInfo(MultimediaAttachmentPart attachment, boolean preview,
			AttachmentCache.SavedFileInfo info) {

		boolean saved;
		if ((info != null) && (info.uri != null) && info.success) {
			if (preview) {
				attachment.setPreviewUri(info.uri);
				attachment.setPreviewSize(info.size);
			} else {
				attachment.setDataUri(info.uri);
				attachment.setFileSize(info.size);
			}
			saved = true;
		} else {

			// A result that exists but has a size of 0 or less also opens the zero-size feedback
			// dialog; a null result just returns false.
			if ((info != null) && (info.size <= 0)) {
				FeedbackDialog.showDialog(FeedbackDialog.FeedbackCategory.AttachmentFileSizeZero);
			}
			saved = false;
		}

		return saved;
	}

	private void updateAttachments() {

		if (attachmentListener != null) {
			attachmentListener.onAttachmentsUpdated();
		}
	}

	/**
	 * draftAttachment must be non-null. Every part is pointed at the draft id and saved even after
	 * one fails; true only if the draft and all parts were saved.
	 */
	public boolean save() {
		boolean success = false;
		if (draftAttachment.save(activity)) {
			success = true;
			for (MultimediaAttachmentPart attachment : attachments) {
				attachment.setAttachmentId(draftAttachment.getId());
				if (attachment.save(activity) == false) {
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Parts are deleted first, and the draft record only when every part delete succeeded;
	 * draftAttachment must be non-null, and the in-memory list is left as it is.
	 */
	public boolean delete() {
		boolean success = true;
		for (MultimediaAttachmentPart attachment : attachments) {
			if (attachment.delete(activity) == false) {
				success = false;
			}
		}
		if (success) {
			success = draftAttachment.delete(activity);
		}
		return success;
	}

	public void deleteAllAttachments() {

		// Besides the part records, the draft's cache folder and record go too, leaving the
		// handler with no draft.
		for (MultimediaAttachmentPart part : attachments) {
			part.delete(activity);
		}
		attachments.clear();

		if (attachmentListener != null) {
			attachmentListener.onAttachmentsUpdated();
		}

		if (attachments.size() == 0) {
			if (draftAttachment != null) {
				AttachmentCache.deleteFolder(draftAttachment.getId());
				draftAttachment.delete(activity);
				draftAttachment = null;
			}
		}
	}

	public void deleteAttachment(int index) {

		// An index at or past the end deletes nothing, yet an empty list still removes the draft
		// below.
		if (attachments.size() > index) {
			attachments.get(index).delete(activity);
			attachments.remove(index);
			if (attachmentListener != null) {
				attachmentListener.onAttachmentsUpdated();
			}
		}

		if (attachments.size() == 0) {
			if (draftAttachment != null) {
				AttachmentCache.deleteFolder(draftAttachment.getId());
				draftAttachment.delete(activity);
				draftAttachment = null;
			}
		}
	}

	public void openAttachment(int index) {

		if (attachments.size() > index) {
			MultimediaAttachmentPart part = attachments.get(index);
			try {
				Uri uri = part.getDataUri();
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Lets the viewer read a content URI; any failure to start an activity is logged
				// instead of thrown.
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				i.setDataAndType(uri, part.getMimeType());
				i.addCategory(Intent.CATEGORY_DEFAULT);

				activity.startActivity(i);
			} catch (Exception e) {
				App.error("no suitable activity found", e);
			}
		}
	}

	public void showDetails(int index) {

		if (attachments.size() > index) {

			MultimediaAttachmentPart part = attachments.get(index);

			new AttachmentDetailDialog(activity, part).show();
		}
	}

	public interface SentCallback {
		void onMessageSent();
	}

	public SmsMmsMessage send(String text, int carrier, SentCallback callback) {
		// delegate to extended send method
		return send(false, text, carrier, callback);
	}

	/**
	 * force skips the connectivity check and is set by the dialog's OK button; with no draft
	 * nothing happens. Every path returns null, and completion is reported through callback.
	 */
	public SmsMmsMessage send(boolean force, final String text, final int carrier,
			final SentCallback callback) {

		if (draftAttachment != null) {

			if (force || ConnectivityReceiver.isConnected(activity)) {

				progressDialog = ProgressDialog.show(activity, null,
						activity.getString(R.string.progress_sms_sending_text), true, false);

				final Handler handler = new Handler();

				Thread t = new Thread() {

					@Override
					public void run() {

						SmsMmsMessage message = new SmsMmsMessage();
						message.setType(0);
						message.setThreadId(conversationId);
						message.setBody(text);
						message.setDate(System.currentTimeMillis());
						message.setFolder(2);
						message.setDeliveryStatus(32);
						message.setAddress("");

						// The message row is inserted first so its id can be stored on the
						// attachment record.
						MessageManager.insertMessage(activity, message);
						long messageId = message.getId();

						if (messageId > 0) {

							// The draft becomes OUTGOING only when this call returns true;
							// otherwise the message just inserted is deleted again.
							if (MessageSyncUtil.setMessageIgnored(activity, message, carrier)) {

								draftAttachment.setType(MultimediaAttachment.Type.OUTGOING);
								draftAttachment.setMessageId(messageId);
								draftAttachment.setCarrier(carrier);

								if (save()) {

									// After a successful save the handler forgets the draft so the
									// composer starts empty, then the upload service is started.
									draftAttachment = null;
									attachments.clear();
									AttachmentUploadService.start(activity);

									handler.post(new Runnable() {

										@Override
										public void run() {

											if (attachmentListener != null) {
												attachmentListener.onAttachmentsUpdated();
											}
											if (callback != null) {
												callback.onMessageSent();
											}
										}
									});
								}
							} else {
								MessageManager.deleteMessage(activity, message);
							}
						}

						// Posted on every path, so the progress dialog is dismissed after any
						// success callback that was queued before it.
						handler.post(new Runnable() {

							@Override
							public void run() {
								progressDialog.dismiss();
								progressDialog = null;
							}
						});
					}
				};
				t.start();
			} else {

				// let the user decide if he wants to try to send the mms
				// or cancel the send attempt

				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setTitle(R.string.alert_general_title);
				alert.setNegativeButton(R.string.button_cancel_text, null);
				alert.setMessage(R.string.attachment_send_connectivity_error_text);

				// Calls send again with force set, skipping the connectivity check.
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						send(true, text, carrier, callback);
					}
				});

				alert.setNeutralButton(R.string.button_settings_text, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tries the wireless settings screen first and falls back to general
						// settings.
						try {
							activity.startActivity(App.getIntentSystemWirelessSettings());
						} catch (ActivityNotFoundException e0) {

							// fall back to system settings
							try {
								activity.startActivity(App.getIntentSystemSettings());
							} catch (ActivityNotFoundException e1) {
								App.error("failed to open settings", e1);
							}
						}
					}
				});

				alert.show();
			}
		}

		return null;
	}

	public boolean hasAttachments() {
		return (attachments.size() > 0);
	}

	public int getAttachmentCount() {
		return attachments.size();
	}

	/**
	 * An out-of-range index gives null instead of throwing.
	 */
	public MultimediaAttachmentPart getAttachmentAt(int index) {

		MultimediaAttachmentPart part = null;
		try {
			part = attachments.get(index);
		} catch (Exception ignored) {}
		return part;
	}

	/**
	 * Holds the three MediaStore values add needs when a URI has no usable name.
	 */
	class MediaStoreData {
		String filename;
		String mimeType;
		long size;
	}

	/**
	 * Returns null when the query gives no row or throws, which add treats as unknown data.
	 */
	public MediaStoreData getMediaStoreData(Uri uri) {

		MediaStoreData ret = null;
		try {
			final String[] proj = new String[] { MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
					MediaStore.MediaColumns.DISPLAY_NAME };
			final Cursor c = activity.getContentResolver().query(uri, proj, null, null, null);
			if ((c != null) && c.moveToFirst()) {
				ret = new MediaStoreData();
				ret.filename = c.getString(c
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
				ret.mimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
				ret.size = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
				c.close();
			}
		} catch (Exception e) {
			App.error("failed to get data from mediastore", e);
		}
		return ret;
	}

	/**
	 * Text after the last dot, or "" when there is no dot or the dot is last: "a.tar.gz" gives
	 * "gz", "file." gives "".
	 */
	public static String getFileExtension(String fileName) {
		int start = fileName.lastIndexOf(".");
		return ((start >= 0) && (start < fileName.length() - 1)) ? fileName.substring(start + 1)
				: "";
	}

	/**
	 * png and jpg or jpeg are matched in any case, so "photo.JPEG" gives "image/jpeg"; other
	 * extensions go to MimeTypeMap, and application/octet-stream is used when it has no match.
	 */
	public static String getMimeType(String fileName) {

		String mimeType;

		String fileExtension = getFileExtension(fileName);

		if (fileExtension.equalsIgnoreCase("png")) {
			mimeType = "image/png";
		} else if (fileExtension.equalsIgnoreCase("jpg")
				|| fileExtension.equalsIgnoreCase("jpeg")) {
			mimeType = "image/jpeg";
		} else {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			if (mimeType == null)
				mimeType = "application/octet-stream";
		}

		return mimeType;
	}

	/**
	 * onUpdateText is only called by loadMessage, and onSmileyAdded only from the smiley dialog;
	 * onAttachmentsUpdated is called directly or from posted Runnables.
	 */
	public interface AttachmentListener {

		void onAttachmentsUpdated();

		void onSmileyAdded(String smiley);

		void onUpdateText(String text);

	}
}
