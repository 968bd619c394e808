/*
 * Service that fetches the part list and preview images for an attachment key and stores them
 * through MultimediaAttachment and MultimediaAttachmentPart records and AttachmentCache. start
 * puts the key and the youtube flag into an intent. onStartCommand queues each intent on a single
 * background HandlerThread, so requests run one at a time in arrival order. ServiceHandler loads
 * or creates the attachment record, then fills its parts either from the server or from a YouTube
 * id. It downloads any missing previews, marks the record complete and broadcasts
 * INTENT_ATTACHMENT_UPDATED after each step. Full part data is fetched only through
 * downloadAttachmentPart.
 */
package com.zenmevia.android.sms.messaging.attachment;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.messaging.attachment.AttachmentCache.SavedFileInfo;
import com.zenmevia.android.sms.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.sms.net.api.AttachmentEndpoint;
import com.zenmevia.api.domain.attachment.AttachmentGetPartsResponse;
import com.zenmevia.api.domain.attachment.AttachmentPart;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AttachmentDownloadService extends Service
{

	/**
	 * Read timeout in milliseconds; CONNECTION_TIMEOUT below is the connect timeout.
	 */
	private static final int REQUEST_TIMEOUT = 60000;
	private static final int CONNECTION_TIMEOUT = 15000;

	public static final String INTENT_ATTACHMENT_UPDATED = "com.zenmevia.android.sms.INTENT_ATTACHMENT_UPDATED";

	public static final String INTENT_EXTRA_ATTACHMENT_KEY = "attachmentKey";
	public static final String INTENT_EXTRA_YOUTUBE = "youtube";
	
	private ServiceHandler handler;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public static void start(Context context, String attachmentKey)
	{
		AttachmentDownloadService.start(context, attachmentKey, false);
	}

	public static void start(Context context, String attachmentKey, boolean youtube)
	{
		Intent intent = new Intent(context, AttachmentDownloadService.class);
		intent.putExtra(INTENT_EXTRA_ATTACHMENT_KEY, attachmentKey);
		intent.putExtra(INTENT_EXTRA_YOUTUBE, youtube);

		context.startService(intent);
	}

	/**
	 * Sends the legacy start callback down the same queued path.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		onStartCommand(intent, 0, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The thread is created on the first start and reused by later starts until onDestroy
		// quits its looper.
		if (handler == null)
		{
			HandlerThread thread = new HandlerThread("AttachmentDownloadThread", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			this.handler = new ServiceHandler(thread.getLooper());
		}

		Message msg = this.handler.obtainMessage();
		// The startId goes with the message so the handler can call stopSelf(startId). The service
		// stops only once the most recent request has been handled.
		msg.arg1 = startId;
		msg.obj = intent;
		this.handler.sendMessage(msg);

		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (handler != null)
		{
			try
			{
				// Quitting the looper ends the background thread.
				handler.getLooper().quit();
			}
			catch (Exception e)
			{
				App.error("error stopping thread", e);
			}			
		}
	}

	private void sendBroadcast(Context context, String attachmentKey)
	{
		final Intent intent = new Intent(INTENT_ATTACHMENT_UPDATED);
		intent.putExtra(INTENT_EXTRA_ATTACHMENT_KEY, attachmentKey);
		context.sendBroadcast(intent);
	}

	/**
	 * Returns true when every part is saved, or when the server answers 801 or 800, in which case
	 * only the code is stored on the attachment and no parts are added. Any other code, a null
	 * part list or a failed part save gives false. Parts saved before a failure stay in the list
	 * and in storage.
	 */
	private boolean downloadAttachmentMetadata(Context context, MultimediaAttachment attachment,
			List<MultimediaAttachmentPart> multimediaParts)
	{
		boolean result = false;

		AttachmentGetPartsResponse resp = AttachmentEndpoint.getAttachmentParts(attachment.getAttachmentKey());
		int errorCode = resp.getErrorCode();
		if (errorCode == 0)
		{
			if (resp.getParts() != null)
			{
				result = true;
				for (AttachmentPart part : resp.getParts())
				{
					AttachmentType attachmentType;
					// Type ids 1 and 2 become IMAGE; all others become MISC_FILE.
					if (part.getTypeId() == 1 || part.getTypeId() == 2)
					{
						attachmentType = AttachmentType.IMAGE;
					}
					else
					{
						attachmentType = AttachmentType.MISC_FILE;
					}

					MultimediaAttachmentPart dbPart = new MultimediaAttachmentPart(
							attachmentType);
					dbPart.setPartId(part.getPartId());
					dbPart.setFileName(part.getFileName());
					dbPart.setMimeType(DraftAttachmentHandler.getMimeType(part.getFileName()));
					dbPart.setFileSize(part.getFileSize());
					dbPart.setPreviewUrl(part.getPreviewUrl());
					dbPart.setDataUrl(part.getUrl());
					// Marks the part's metadata as stored. The preview and data URIs are filled in
					// later by download.
					dbPart.setComplete(true);
					dbPart.setAttachmentId(attachment.getId());

					multimediaParts.add(dbPart);

					if (!dbPart.save(context))
					{
						result = false;
						break;
					}
				}
			}
		}
		else if (errorCode == 801 || errorCode == 800)
		{
			// Set here but saved only later, when the handler saves the attachment as complete.
			attachment.setErrorCode(errorCode);
			result = true;
		}

		return result;
	}

	/**
	 * Uses the attachment key as the video id and builds one part with part id 0. The thumbnail is
	 * its preview URL and the watch page is its data URI, and it has no data URL, so only the
	 * preview is ever downloaded.
	 */
	private boolean insertYoutubeAttachmentPart(Context context, MultimediaAttachment attachment,
			List<MultimediaAttachmentPart> multimediaParts)
	{
		String videoId = attachment.getAttachmentKey();
		String thumbnailUrl = "http://img.youtube.com/vi/" + videoId + "/1.jpg";
		String videoUrl = "http://www.youtube.com/watch?v=" + videoId;

		MultimediaAttachmentPart dbPart = new MultimediaAttachmentPart(
				AttachmentType.IMAGE);
		dbPart.setPartId(0);
		dbPart.setFileName(attachment.getAttachmentKey() + ".jpg");
		dbPart.setMimeType("video/youtube");
		dbPart.setFileSize(0);
		dbPart.setPreviewUrl(thumbnailUrl);
		dbPart.setDataUrl(null);
		dbPart.setDataUri(Uri.parse(videoUrl));
		dbPart.setComplete(true);
		dbPart.setAttachmentId(attachment.getId());

		multimediaParts.add(dbPart);

		return dbPart.save(context);
	}
	
	/**
	 * Runs on the caller's thread and saves into ATTACHMENT_DIR, because isPreview and isDraft are
	 * both false.
	 */
	public static boolean downloadAttachmentPart(Context context, MultimediaAttachmentPart part)
	{
		return download(context, part, false);
	}

	private static boolean download(Context context, MultimediaAttachmentPart part, boolean isPreview)
	{
		// Makes at most two attempts. An exception or a failed file save leads to a retry. Once a
		// file is saved, the loop ends even if the response code or the record save then fails.
		int retry = 2;
		boolean result = false;
		while (retry > 0)
		{
			try
			{
				URL url = new URL(isPreview ? part.getPreviewUrl() : part.getDataUrl());
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(REQUEST_TIMEOUT);
				conn.setDoInput(true);
				conn.setRequestMethod("GET");

				InputStream is = conn.getInputStream();
				SavedFileInfo savedFileInfo = AttachmentCache.saveCacheFile(isPreview, false, part.getAttachmentId(), part.getPartId(), part.getFileName(), is);			
				is.close();

				if (savedFileInfo != null && savedFileInfo.success)
				{
					if (isPreview)
					{
						part.setPreviewUri(savedFileInfo.uri);
					}
					else
					{
						part.setDataUri(savedFileInfo.uri);
					}
					// The response code is checked only after the body has been saved. A code
					// other than 200 gives false without a retry.
					result = conn.getResponseCode() == 200 && part.save(context);
					
					if (result && !isPreview)
					{
						try
						{
							// notify MediaScanner
							context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(savedFileInfo.uri)); 
						}
						catch(Exception ignore)
						{
						}
					}
					break;
				}
			}
			catch (Exception e)
			{
				App.error("failed to download attachment", e);
			}
			retry--;
		}

		return result;
	}
	

	private final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			int startId = msg.arg1;

			Intent intent = (Intent) msg.obj;
			String attachmentKey = intent.getStringExtra(INTENT_EXTRA_ATTACHMENT_KEY);
			boolean youtube = intent.getBooleanExtra(INTENT_EXTRA_YOUTUBE, false);

			// An intent without a key does no work but still ends in stopSelf.
			if (attachmentKey != null)
			{
				WakeLock wakeLock = null;
				// Each break process leaves the attachment incomplete, releases the wake lock in
				// finally and reaches stopSelf. A later start for the same key then continues from
				// what was saved.
				process:
				try
				{
					Context context = App.getContext();

					PowerManager manager = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
					// A partial wake lock keeps the CPU running during network and file work, and
					// finally always releases it.
					wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AttachmentDownloadService");
					wakeLock.acquire();

					MultimediaAttachment attachment = MultimediaAttachment.getAttachment(context, attachmentKey);
					if (attachment == null)
					{
						attachment = new MultimediaAttachment();
						attachment.setAttachmentKey(attachmentKey);
						attachment.setComplete(false);

						// The new record is saved before any parts are built, because the parts
						// take their attachment id from attachment.getId().
						if (!attachment.save(context))
						{
							break process;
						}
					}

					// Attachments already complete are left alone, and no broadcast is sent for
					// them.
					if (!attachment.isComplete())
					{
						List<MultimediaAttachmentPart> multimediaParts = MultimediaAttachmentPart.list(context, attachment.getId());
						// Parts saved by an earlier run are reused, so the metadata is fetched
						// only when the list is empty.
						if (multimediaParts.isEmpty())
						{
							// can contain an error code
							if (youtube)
							{
								if (insertYoutubeAttachmentPart(context, attachment, multimediaParts))
								{
									sendBroadcast(context, attachmentKey);
								}
								else
								{
									break process;
								}
							}
							else
							{
								if (downloadAttachmentMetadata(context, attachment, multimediaParts))
								{
									sendBroadcast(context, attachmentKey);
								}
								else
								{
									break process;
								}
							}
						}

						// A stored error code such as 800 skips the previews, but the attachment
						// is still marked complete below.
						if (attachment.getErrorCode() == 0)
						{
							for (MultimediaAttachmentPart multimediaPart : multimediaParts)
							{
								// download previews first
								if (multimediaPart.getPreviewUrl() != null && multimediaPart.getPreviewUri() == null)
								{
									// One failed preview ends the whole request. Previews saved
									// before it keep their URIs, and the loop skips them next
									// time.
									if (download(context, multimediaPart, true))
									{
										sendBroadcast(context, attachmentKey);
									}
									else
									{
										break process;
									}
								}
							}
						}

						attachment.setComplete(true);
						attachment.save(context);

						sendBroadcast(context, attachmentKey);
					}
				}
				finally
				{
					if (wakeLock != null)
					{
						wakeLock.release();
					}
				}
			}

			stopSelf(startId);
		}
	}
}
