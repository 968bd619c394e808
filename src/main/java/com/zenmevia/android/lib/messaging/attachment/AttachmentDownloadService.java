/*
 * Background job service that fetches the attachments referenced in message bodies. The start
 * overloads put the key, the YouTube/maps flags, the thread id, the force flag and a download type
 * into an intent and queue it. onHandleWork hands that intent to downloadAttachment. That method
 * loads or creates the attachment record and builds its parts, either as a synthetic YouTube or
 * maps part or from the server's part list. It then downloads previews, and full data when
 * downloadType is 2, into AttachmentCache, marks the record complete, saves it and may send a
 * broadcast. downloadAttchmentsFromMessage chooses the download type from the active network and
 * the account preferences.
 */
package com.zenmevia.android.lib.messaging.attachment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.security.NetworkSecurityPolicy;

import androidx.core.app.JobIntentService;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.net.api.AttachmentEndpoint;
import com.zenmevia.api.domain.attachment.AttachmentGetPartsResponse;
import com.zenmevia.api.domain.attachment.AttachmentPart;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressLint("NewApi")
public class AttachmentDownloadService extends JobIntentService {
  private static Logger logger = Logger.getLogger(AttachmentDownloadService.class);

  public AttachmentDownloadService() {}

  /**
   * At most two attempts. An attempt whose save succeeds returns at once, so only exceptions or
   * failed saves lead to the second try. The response code is checked after the body is cached and
   * its URI set on the part, so a non-200 answer or a failed part.save returns false with no
   * retry.
   */
  private static boolean download(Context appContext, MultimediaAttachmentPart part,
      boolean isPreview) {
    int errorCount = 2;
    while (errorCount > 0) {
      boolean success = false;
      try {
        String urlPath = (isPreview ? part.getPreviewUrl() : part.getDataUrl());
        // Rewrites http URLs to https when the platform disallows cleartext traffic.
        if (!NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()) {
          urlPath = urlPath.replace("http://", "https://");
        }
        URL url = new URL(urlPath);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(60000);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("GET");
        // HttpURLConnection throws here on error statuses such as 404. That counts as one failed
        // attempt.
        InputStream inputStream = urlConnection.getInputStream();
        AttachmentCache.SavedFileInfo savedFileInfo =
            AttachmentCache.saveCacheFile(isPreview, false, part.getAttachmentId(),
                part.getPartId(), part.getFileName(), inputStream);
        inputStream.close();
        if (savedFileInfo != null && savedFileInfo.success) {
          if (isPreview) {
            part.setPreviewUri(savedFileInfo.uri);
          } else {
            part.setDataUri(savedFileInfo.uri);
          }
          if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            if (part.save(appContext)) {
              success = true;
            }
          }
          return success;
        }
      } catch (Exception e) {
        logger.error("failed to download attachment", e);
      } finally {
        errorCount--;
      }
    }
    return false;
  }

  /**
   * Shortcut with threadId -1, no broadcast, no YouTube/maps handling and no forced reload.
   */
  public static MultimediaAttachment downloadAttachment(Context appContext, String attachmentKey,
      int downloadType) {
    return downloadAttachment(appContext, attachmentKey, -1, false, false, false, downloadType,
        false);
  }

  /**
   * Server type ids 1 and 2 become IMAGE parts and every other id becomes MISC_FILE. Each part is
   * added to the list and saved in turn, and the first failed save returns false. Error codes 800
   * and 801, which the code logs as unauthorized access, are stored on the attachment and return
   * true. Any other nonzero code returns false.
   */
  private static boolean downloadAttachmentMetadata(Context appContext,
      MultimediaAttachment attachment, List<MultimediaAttachmentPart> parts) {
    AttachmentGetPartsResponse response = AttachmentEndpoint
        .getAttachmentParts(attachment.getAttachmentKey());
    int errorCode = response.getErrorCode();
    if (errorCode == 0 && response.getParts() != null) {
      for (AttachmentPart responsePart : response.getParts()) {
        AttachmentsAdapter.AttachmentType attachmentType =
            (responsePart.getTypeId() == 1 || responsePart.getTypeId() == 2)
                ? AttachmentsAdapter.AttachmentType.IMAGE
                : AttachmentsAdapter.AttachmentType.MISC_FILE;
        MultimediaAttachmentPart part = new MultimediaAttachmentPart(attachmentType);
        part.setPartId(responsePart.getPartId());
        part.setFileName(responsePart.getFileName());
        part.setMimeType(DraftAttachmentHandler.getMimeType(responsePart.getFileName()));
        part.setFileSize(responsePart.getFileSize());
        part.setPreviewUrl(responsePart.getPreviewUrl());
        part.setDataUrl(responsePart.getUrl());
        part.setComplete(true);
        part.setAttachmentId(attachment.getId());
        parts.add(part);
        if (!part.save(appContext)) {
          return false;
        }
      }
      return true;
    } else if (errorCode == 801 || errorCode == 800) {
      if (logger.isDebugEnabled()) {
        logger.debug("unauthorized access: " + attachment.getAttachmentKey());
      }
      attachment.setErrorCode(errorCode);
      return true;
    }
    return false;
  }

  public static boolean downloadAttachmentPart(Context appContext, MultimediaAttachmentPart part) {
    return download(appContext, part, false);
  }

  /**
   * downloadType stays -1, and nothing is queued, when there is no connection or a non-wifi
   * network is 2G only. Wifi is checked first, so roaming only matters on mobile data. Each key
   * found in the body gets its own job, and a threadId of 0 or less is passed as -1.
   */
  public static void downloadAttchmentsFromMessage(Context appContext, SmsMmsMessage sms,
      long threadId) {
    int downloadType = -1;
    AccountPreferences accountPreferences = App.getAccountPreferences();
    ConnectivityManager cm =
        (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected()) {
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        downloadType = accountPreferences.getAttachmentDownloadWifi();
      } else if (networkInfo.isRoaming() && !PendingJobService.is2Gonly(appContext)) {
        downloadType = accountPreferences.getAttachmentDownloadRoaming();
      } else if (!PendingJobService.is2Gonly(appContext)) {
        downloadType = accountPreferences.getAttachmentDownloadMobileData();
      }
    }
    if (downloadType != -1) {
      for (String attachmentKey : MultimediaAttachment.getAttachmentKeys(sms.getBody())) {
        start(appContext, attachmentKey, false, false, threadId > 0 ? threadId : -1, false,
            downloadType);
      }
      for (String attachmentKey : MultimediaAttachment.getYoutubeKeys(sms.getBody())) {
        start(appContext, attachmentKey, true, false, threadId > 0 ? threadId : -1, false,
            downloadType);
      }
      for (String attachmentKey : MultimediaAttachment.getMapsKeys(sms.getBody())) {
        start(appContext, attachmentKey, false, true, threadId > 0 ? threadId : -1, false,
            downloadType);
      }
    }
  }

  /**
   * With a null webUrl, the key itself serves as the search query and as the map centre and
   * marker. Otherwise the preview comes from the last maps key found in webUrl, and stays null if
   * there is none. Callers in this class always pass null.
   */
  private static boolean insertMapsAttachmentPart(Context appContext,
      MultimediaAttachment attachment, List<MultimediaAttachmentPart> parts, String webUrl) {
    String webUrlFinal = null;
    String previewUrlFinal = null;
    String attachmentKey = attachment.getAttachmentKey();
    if (webUrl == null) {
      webUrlFinal = "https://maps.google.com/?q=" + attachmentKey;
      previewUrlFinal = String.format(
          "https://maps.googleapis.com/maps/api/staticmap?&zoom=18&size=400x400&maptype=roadmap"
              + "&sensor=true&center=%s&markers=color:red|%s&key=%s", attachmentKey, attachmentKey,
          appContext.getString(R.string.google_maps_api_key));
    } else {
      webUrlFinal = webUrl;
      for (String mapKey : MultimediaAttachment.getMapsKeys(webUrl)) {
        previewUrlFinal = String.format(
            "https://maps.googleapis.com/maps/api/staticmap?&zoom=18&size=400x400&maptype=roadmap"
                + "&sensor=true&center=%s&markers=color:red|%s&key=%s", mapKey, mapKey,
            appContext.getString(R.string.google_maps_api_key));
      }
    }
    MultimediaAttachmentPart part = new MultimediaAttachmentPart(AttachmentsAdapter.AttachmentType.IMAGE);
    // The whole web URL becomes the file name when it contains "&ftid=". Otherwise the name is the
    // key plus ".jpg".
    if (webUrlFinal.contains("&ftid=")) {
      part.setFileName(webUrlFinal);
    } else {
      part.setFileName(attachment.getAttachmentKey() + ".jpg");
    }
    part.setPartId(0);
    part.setMimeType("mysms/location");
    part.setFileSize(0);
    part.setPreviewUrl(previewUrlFinal);
    part.setDataUrl(null);
    part.setDataUri(Uri.parse(webUrlFinal));
    part.setComplete(true);
    part.setAttachmentId(attachment.getId());
    parts.add(part);
    return part.save(appContext);
  }

  /**
   * The data URL stays null, so only the thumbnail is downloaded. The data URI is set directly to
   * the watch page.
   */
  private static boolean insertYoutubeAttachmentPart(Context appContext,
      MultimediaAttachment attachment, List<MultimediaAttachmentPart> parts) {
    String previewUrl =
        "https://img.youtube.com/vi/" + attachment.getAttachmentKey() + "/1.jpg";
    String webUrl = "https://www.youtube.com/watch?v=" + attachment.getAttachmentKey();
    MultimediaAttachmentPart part = new MultimediaAttachmentPart(AttachmentsAdapter.AttachmentType.IMAGE);
    part.setPartId(0);
    part.setFileName(attachment.getAttachmentKey() + ".jpg");
    part.setMimeType("video/youtube");
    part.setFileSize(0);
    part.setPreviewUrl(previewUrl);
    part.setDataUrl(null);
    part.setDataUri(Uri.parse(webUrl));
    part.setComplete(true);
    part.setAttachmentId(attachment.getId());
    parts.add(part);
    return part.save(appContext);
  }

  private static void sendBroadcast(Context appContext, String attachmentKey, long threadId) {
    // setPackage limits delivery to this app's own receivers.
    Intent statusIntent = new Intent("com.zenmevia.android.lib.INTENT_ATTACHMENT_UPDATED");
    statusIntent.putExtra("attachmentKey", attachmentKey);
    statusIntent.putExtra("thread_id", threadId);
    statusIntent.setPackage(appContext.getPackageName());
    appContext.sendBroadcast(statusIntent);
  }

  public static void start(Context context, String attachmentKey, long threadId) {
    start(context, attachmentKey, false, false, threadId, false);
  }

  @Override
  protected void onHandleWork(Intent intent) {
    String attachmentKey = intent.getStringExtra("attachmentKey");
    boolean youtube = intent.getBooleanExtra("youtube", false);
    boolean maps = intent.getBooleanExtra("maps", false);
    boolean forceDownload = intent.getBooleanExtra("force_download", false);
    int downloadType = intent.getIntExtra("download_type", 1);
    long threadId = intent.getLongExtra("thread_id", -1);
    if (attachmentKey != null) {
      downloadAttachment(getApplicationContext(), attachmentKey, threadId, youtube, maps, true,
          downloadType, forceDownload);
    }
  }

  public static MultimediaAttachment downloadAttachment(Context appContext, String attachmentKey,
      long threadId, boolean youtube, boolean maps, boolean sendBroadcast, int downloadType,
      boolean forceDownload) {
    MultimediaAttachment attachment = MultimediaAttachment.getAttachment(appContext, attachmentKey);
    // A forced download deletes the stored record so that everything below starts from scratch.
    if (attachment != null && forceDownload) {
      attachment.delete(appContext);
      attachment = null;
    }
    List<MultimediaAttachmentPart> parts = null;
    if (attachment == null) {
      attachment = new MultimediaAttachment();
      attachment.setAttachmentKey(attachmentKey);
      attachment.setComplete(false);
      if (!attachment.save(appContext)) {
        return null;
      }
      parts = new ArrayList<MultimediaAttachmentPart>();
    }
    // Work runs when the record is incomplete, or when downloadType is 2 so a complete record can
    // still get missing full data.
    if (!attachment.isComplete() || downloadType == 2) {
      if (parts == null) {
        parts = MultimediaAttachmentPart.list(appContext, attachment.getId());
      }
      // Parts are built only when none are stored, so a retry reuses the parts it already has.
      if (parts.isEmpty()) {
        if (youtube) {
          if (!insertYoutubeAttachmentPart(appContext, attachment, parts)) {
            return null;
          }
        } else if (maps) {
          if (!insertMapsAttachmentPart(appContext, attachment, parts, null)) {
            return null;
          }
          // Maps attachments always broadcast, even when the caller asked for none.
          sendBroadcast = true;
        } else if (!downloadAttachmentMetadata(appContext, attachment, parts)) {
          return null;
        }
      }
      // Type 0 skips all downloads and leaves the record incomplete. Any failed download returns
      // null, also leaving it incomplete. Parts whose URI is still null are fetched on the next
      // run.
      if (attachment.getErrorCode() == 0 && downloadType != 0) {
        for (MultimediaAttachmentPart part : parts) {
          if (part.getPreviewUrl() != null && part.getPreviewUri() == null) {
            if (!download(appContext, part, true)) {
              return null;
            }
          }
          if (downloadType == 2 && part.getDataUrl() != null && part.getDataUri() == null) {
            if (!download(appContext, part, false)) {
              return null;
            }
          }
        }
        attachment.setComplete(true);
      } else if (attachment.getErrorCode() == 801 || attachment.getErrorCode() == 800) {
        attachment.setComplete(true);
      }
      // The save result is ignored, and the attachment is returned either way.
      attachment.save(appContext);
    }
    if (sendBroadcast) {
      sendBroadcast(appContext, attachmentKey, threadId);
    }
    return attachment;
  }

  public static void start(Context context, String attachmentKey, boolean youtube, boolean maps,
      long threadId, boolean forceDownload) {
    start(context, attachmentKey, youtube, maps, threadId, forceDownload, 1);
  }

  /**
   * Every start overload ends here. All jobs share one job id and are queued through
   * JobIntentService, which runs them one after another on a background thread.
   */
  public static void start(Context context, String attachmentKey, boolean youtube, boolean maps,
      long threadId, boolean forceDownload, int downloadType) {
    Intent downloadIntent = new Intent(context, AttachmentDownloadService.class);
    downloadIntent.putExtra("attachmentKey", attachmentKey);
    downloadIntent.putExtra("youtube", youtube);
    downloadIntent.putExtra("maps", maps);
    downloadIntent.putExtra("force_download", forceDownload);
    downloadIntent.putExtra("thread_id", threadId);
    downloadIntent.putExtra("download_type", downloadType);
    enqueueWork(context, AttachmentDownloadService.class, 3450, downloadIntent);
  }
}
