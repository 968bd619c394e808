/*
 * Checks the notice the app posts when a send, a sync, an MMS download or an attachment upload
 * fails. Each test drives the app's real services and activities under Robolectric and runs the
 * started services by hand. It then fetches the posted notification through the helper's lookup,
 * passing null or a sender and an id, and checks its title, text, channel and the intent a tap
 * sends. The attachment test reads queued job work from the shadow named in the class config, and
 * the MMS test uses retryAlarm to see whether a retry is still scheduled.
 */
package com.zenmevia.android.lib.messaging;

import static com.zenmevia.android.testing.NotificationTestHelper.notification;
import static com.zenmevia.android.testing.NotificationTestHelper.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.lib.messaging.transaction.TransactionReceiver;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageJobsHelper;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.MmsRetrievalHelper;
import com.zenmevia.android.testing.NotificationTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadow's WORK list is static and outlives a single test, so the attachment test empties it
 * before waiting for new work.
 */
@Config(shadows = MessageJobsHelper.JobWorkShadow.class)
public class FailureNotificationTest extends AppTestBase {

  /**
   * Every test reads strings, system services and shadows from this one application instance.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void aMessageTheServerRefusesToSendIsNoticedAndTheNoticeOpensItsThread() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    ScreenHelper.signInNewUser();
    // A device id is stored on the freshly signed-in account before anything is sent through it.
    App.getAccountPreferences().setDeviceId(7);
    // sent through the app's users (as SendSmsMessageHandler hands it on) to a number that has no account
    Conversation conversation = new Conversation();
    conversation.addRecipient(App.getContactManager().getContact("+4366055500011", false));
    // The FRIENDS connector's carrier id sends the text through the app's own users rather than
    // the SIM, and no request id is attached.
    MessageSendService.sendMessage(SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId, MessageOutbox.REQUEST_ID_NONE,
        conversation, "Are you there?", false, false);
    // The notice is looked up only after two rounds of the started service have been processed.
    runStartedService(MessageSendService.class);
    runStartedService(MessageSendService.class);

    // A null first argument fetches the notification posted without a sender tag, and the refused
    // send is expected under id 300001.
    Notification failed = notification(null, 300001);
    assertEquals(app.getString(R.string.message_sending_failed), failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The text joins the recipient's number and the body with a colon and a space, for example
    // "+4366055500011: Are you there?".
    assertEquals("+4366055500011: Are you there?", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // posted to a channel the app made, as the device requires
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(failed.getChannelId()));
    // The content intent is a PendingIntent, and its shadow hands back the wrapped Intent so the
    // target and extras can be read without firing it.
    Intent thread = shadowOf(failed.contentIntent).getSavedIntent();
    assertEquals(SplashActivity.class.getName(), thread.getComponent().getClassName());
    // The new conversation is expected to have thread id 1, and the fallback 0 would mean the
    // extra is missing.
    assertEquals(1L, thread.getLongExtra("threadId", 0));
    assertTrue(thread.getBooleanExtra("fromError", false));
  }

  @Test
  public void aSyncWithoutThePermissionsItNeedsNoticesThemAndTheNoticeOpensTheApp() throws Exception {
    // Only credentials are stored, and unlike the other tests this one never calls defaultSmsApp
    // before the sync starts.
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    // The sync is started through the SyncManager taken from the application graph, and the
    // SyncService start it leaves is run next.
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    runStartedService(SyncService.class);

    // The permission notice is also posted without a tag, under id 7605.
    Notification missing = notification(null, 7605);
    assertEquals(app.getString(R.string.permission_missing_notification_title),
        missing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(missing.getChannelId()));
    // Only components are compared, so the notice must open the same screen as the app's
    // conversation-list intent whatever its extras.
    assertEquals(App.getIntentConversationList(app).getComponent(), shadowOf(missing.contentIntent).getSavedIntent().getComponent());
  }

  @Test
  public void anMmsTheMmscWillNotGiveIsRetriedByTheRetryAlarmUntilTheRetriesAreUsedUpAndThenNoticed() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    // The pushed MMS notification from this sender starts the first download.
    MmsRetrievalHelper.pushNotification("+436601234567", "T9");

    // the download the notification starts, then each the retry alarm starts: the MMSC answers with an HTTP error
    ShadowSmsManager.DownloadMultimediaMessageParams download = null;
    // Attempt 0 fails the download the push started, and attempts 1 to 5 each fire the retry alarm
    // first. Six downloads fail in all before the checks below expect no alarm to be left.
    for (int attempt = 0; attempt < 6; attempt++) {
      if (attempt > 0) {
        retryAlarm().send();
        // Idling the main looper lets the alarm's receiver run and start the next download before
        // runDownload picks it up.
        shadowOf(Looper.getMainLooper()).idle();
      }
      download = MmsRetrievalHelper.runDownload();
      // Sending the download's result PendingIntent with MMS_ERROR_HTTP_FAILURE reports the MMSC's
      // HTTP error back to the app, as the platform does.
      download.getDownloadedIntent().send(app, SmsManager.MMS_ERROR_HTTP_FAILURE, null);
      shadowOf(Looper.getMainLooper()).idle();
    }

    // After the loop, download holds the last attempt, whose saved intent carries the stored
    // message's URI in mms_uri. The trailing row id is the message id, so a URI ending in /5 gives
    // 5.
    long id = ContentUris.parseId(Uri.parse(shadowOf(download.getDownloadedIntent()).getSavedIntent().getStringExtra("mms_uri")));
    // The notice id is derived from the row id, so row 5 gives 400005 and each failed message gets
    // its own notice.
    Notification failed = notification(null, 400000 + (int) id);
    assertEquals(app.getString(R.string.message_downloading_failed), failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // Only the sender's prefix is fixed, and the rest of the text is not checked.
    assertTrue(failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("+436601234567: "));
    // Tapping the notice sends the same row id as messageId.
    assertEquals(id, shadowOf(failed.contentIntent).getSavedIntent().getLongExtra("messageId", 0));
    // no retry is left: the message has failed for good
    assertNull(retryAlarm());
  }

  @Test
  public void anAttachmentTheServerRefusesToTakeIsNoticedWhenTheUploadIsRetried() throws Exception {
    MessagingTestHelper.registeredPhone();
    // For the rest of the test the active network is reported as connected Wi-Fi.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // a received MMS with a video larger than the server takes (the app checks the size of a file the user
    // picks, not of a forwarded part)
    long thread = Telephony.Threads.getOrCreateThreadId(app, "+436601234567");
    // The message is stored as an inbox row in the thread for that number, with its date in
    // seconds, hence the division of the millisecond clock.
    Uri mms = app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, MessageJobsHelper.row("thread_id", thread,
        "m_type", 132, "ct_t", "application/vnd.wap.multipart.related", "date", System.currentTimeMillis() / 1000));
    app.getContentResolver().insert(Uri.withAppendedPath(mms, "addr"), MessageJobsHelper.row("address", "+436601234567",
        "type", 137, "charset", 106));
    // The video part's bytes are written through the content resolver right after it is inserted.
    Uri video = app.getContentResolver().insert(Uri.withAppendedPath(mms, "part"), MessageJobsHelper.row("ct", "video/mp4",
        "name", "party.mp4", "cl", "party.mp4"));
    try (OutputStream out = app.getContentResolver().openOutputStream(video)) {
      // The part is one byte over max_attachment_size, so a limit of 1000 gives a part of 1001
      // zero bytes.
      out.write(new byte[app.getResources().getInteger(R.integer.max_attachment_size) + 1]);
    }

    // forwarded, as the thread's menu does, to a number without the app: it goes by SIM as a link
    Intent forward = App.getIntentComposeMessage(app, null, "").putExtra("mms_message_id", ContentUris.parseId(mms));
    // The compose intent names the stored MMS by row id in mms_message_id, which makes the screen
    // forward its parts.
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, forward).setup().get();
    ((TextView) compose.findViewById(R.id.recipientsEditor)).setText("+436991234567");
    // The send waits until the compose screen shows the SMS carrier info, so the message goes by
    // SIM.
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_sms);
    compose.findViewById(R.id.send).performClick();
    // Sending finishes the compose activity, and the activity it starts next carries the thread id
    // of the sent message.
    ScreenHelper.idleUntil(compose::isFinishing);
    long threadId = shadowOf(app).getNextStartedActivity().getLongExtra("threadId", 0);
    MessagingTestHelper.runStartedServices(MessageSendService.class);

    // the network comes back: the upload is retried, and the server refuses the part again
    MessageJobsHelper.JobWorkShadow.WORK.clear();
    // This is the same broadcast the system sends on a network change, and it is what makes the
    // app retry the upload.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    ScreenHelper.idleUntil(() -> !MessageJobsHelper.JobWorkShadow.WORK.isEmpty());
    // onHandleWork is called reflectively on a newly created service with the first queued work's
    // intent, so the upload runs on the test thread.
    ReflectionHelpers.callInstanceMethod(Robolectric.buildService(AttachmentUploadService.class).create().get(), "onHandleWork",
        ReflectionHelpers.ClassParameter.from(Intent.class, MessageJobsHelper.JobWorkShadow.WORK.get(0).getIntent()));

    // The first message of the thread reached from the compose screen is the forwarded one.
    SmsMmsMessage message = MessageManager.getMessages(app, threadId, null).get(0);
    // The refusal notice id is 100000 plus the message id, so message 3 gives 100003.
    Notification refused = notification(null, 100000 + (int) message.getId());
    assertEquals(app.getString(R.string.attachment_message_sending_failed), refused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(threadId, shadowOf(refused.contentIntent).getSavedIntent().getLongExtra("threadId", 0));
  }

  /** The alarm the app set to retry the pending MMS transactions, or null. */
  private PendingIntent retryAlarm() {
    // Alarms without a PendingIntent are skipped because they have no saved intent to read.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (alarm.operation != null && new ComponentName(app, TransactionReceiver.class)
          .equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) {
        // The first alarm aimed at TransactionReceiver is returned, and a null result is how the
        // MMS test sees that no retry is left.
        return alarm.operation;
      }
    }
    return null;
  }
}
