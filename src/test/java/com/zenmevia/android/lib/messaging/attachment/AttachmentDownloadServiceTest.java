/*
 * Follows an SMS that holds attachment links through to the downloaded files. Two files are shared
 * on the test server, one of them with this user, and an SMS linking each is delivered through
 * SmsReceiverService. Handling each message enqueues work for AttachmentDownloadService, which
 * JobWorkShadow collects instead of running. The test then hands that work to a built service and
 * checks the stored attachment rows, the part's data and preview streams, the refused attachment's
 * error and the update broadcasts.
 */
package com.zenmevia.android.lib.messaging.attachment;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageJobsHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Telephony;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.messaging.SmsReceiverService;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * JobWorkShadow records enqueued work in WORK rather than letting the host run it, so the test
 * decides when each item runs.
 */
@Config(shadows = MessageJobsHelper.JobWorkShadow.class)
public class AttachmentDownloadServiceTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void theAttachmentsOfAReceivedSmsAreFetchedFromTheServerOrMarkedAsNotAllowed() throws Exception {
    // me is this device's number, passed to shareFile so that the first file may be fetched by it.
    long me = MessageJobsHelper.signInDefaultSmsApp();
    // on Wi-Fi (the host's network is not connected unless a test says so)
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    long sender = ScreenHelper.newUser();
    byte[] picture = {1, 2, 3, 4, 5};
    byte[] preview = {9, 8, 7};
    String shared = MessageJobsHelper.shareFile(sender, "beach.jpg", picture, preview, me);
    // Shared with no one here, so this number is refused.
    String notShared = MessageJobsHelper.shareFile(sender, "secret.jpg", picture, preview);
    MessageJobsHelper.storeAnswers("content://sms", "read=0", MessageJobsHelper.row("_id", 1L, "thread_id", 0L,
        "address", "+" + sender, "date", System.currentTimeMillis(), "body", "Look", "seen", 0, "type", 1));
    // Cleared so that indices 0 and 1 below are the two downloads, in message order.
    MessageJobsHelper.JobWorkShadow.WORK.clear();

    // an SMS with a link to each; the notification of each queues a download of its link
    for (String key : new String[] {shared, notShared}) {
      // Count taken before this message, so the wait below ends only once this message added its
      // own work.
      int queued = MessageJobsHelper.JobWorkShadow.WORK.size();
      app.sendOrderedBroadcast(MessageJobsHelper.smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, MessageJobsHelper
          .deliverPdu("+" + sender, "Look " + app.getString(R.string.attachment_base_url) + key, -1)), null);
      shadowOf(Looper.getMainLooper()).idle();
      MessageJobsHelper.runStartedService(SmsReceiverService.class);
      ScreenHelper.idleUntil(() -> MessageJobsHelper.JobWorkShadow.WORK.size() > queued);
    }

    // the system runs the queued work
    assertEquals(AttachmentDownloadService.class.getName(),
        app.getSystemService(JobScheduler.class).getPendingJob(3450).getService().getClassName());
    // A service created outside any job; onHandleWork is called directly for each queued intent,
    // in order.
    AttachmentDownloadService service = Robolectric.buildService(AttachmentDownloadService.class).create().get();
    for (Intent work : List.of(MessageJobsHelper.JobWorkShadow.WORK.get(0).getIntent(),
        MessageJobsHelper.JobWorkShadow.WORK.get(1).getIntent())) {
      service.onHandleWork(work);
    }

    MultimediaAttachment attachment = MultimediaAttachment.getAttachment(app, shared);
    assertTrue(attachment.isComplete());
    MultimediaAttachmentPart part = MultimediaAttachmentPart.list(app, attachment.getId()).get(0);
    assertEquals("beach.jpg", part.getFileName());
    try (InputStream in = app.getContentResolver().openInputStream(part.getDataUri())) {
      assertArrayEquals(picture, in.readAllBytes());
    }
    try (InputStream in = app.getContentResolver().openInputStream(part.getPreviewUri())) {
      assertArrayEquals(preview, in.readAllBytes());
    }
    // another's attachment that this number may not fetch: done, with the server's error and no parts
    MultimediaAttachment refused = MultimediaAttachment.getAttachment(app, notShared);
    assertTrue(refused.isComplete());
    // The refused attachment keeps the server's error code, 801 here.
    assertEquals(801, refused.getErrorCode());
    assertTrue(MultimediaAttachmentPart.list(app, refused.getId()).isEmpty());
    // the thread's screen is told of both
    assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
        .filter(intent -> "com.zenmevia.android.lib.INTENT_ATTACHMENT_UPDATED".equals(intent.getAction())).count());
  }
}
