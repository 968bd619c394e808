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
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.transaction.TransactionReceiver;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MmsRetrievalHelper;
import com.zenmevia.android.testing.NotificationTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

public class FailureNotificationTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void aMessageTheServerRefusesToSendIsNoticedAndTheNoticeOpensItsThread() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    ScreenHelper.signInNewUser();
    App.getAccountPreferences().setDeviceId(7);
    // sent through the app's users (as SendSmsMessageHandler hands it on) to a number that has no account
    Conversation conversation = new Conversation();
    conversation.addRecipient(App.getContactManager().getContact("+4366055500011", false));
    MessageSendService.sendMessage(SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId, MessageOutbox.REQUEST_ID_NONE,
        conversation, "Are you there?", false, false);
    runStartedService(MessageSendService.class);
    runStartedService(MessageSendService.class);

    Notification failed = notification(null, 300001);
    assertEquals(app.getString(R.string.message_sending_failed), failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("+4366055500011: Are you there?", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // posted to a channel the app made, as the device requires
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(failed.getChannelId()));
    Intent thread = shadowOf(failed.contentIntent).getSavedIntent();
    assertEquals(SplashActivity.class.getName(), thread.getComponent().getClassName());
    assertEquals(1L, thread.getLongExtra("threadId", 0));
    assertTrue(thread.getBooleanExtra("fromError", false));
  }

  @Test
  public void aSyncWithoutThePermissionsItNeedsNoticesThemAndTheNoticeOpensTheApp() throws Exception {
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    runStartedService(SyncService.class);

    Notification missing = notification(null, 7605);
    assertEquals(app.getString(R.string.permission_missing_notification_title),
        missing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(missing.getChannelId()));
    assertEquals(App.getIntentConversationList(app).getComponent(), shadowOf(missing.contentIntent).getSavedIntent().getComponent());
  }

  @Test
  public void anMmsTheMmscWillNotGiveIsRetriedByTheRetryAlarmUntilTheRetriesAreUsedUpAndThenNoticed() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    MmsRetrievalHelper.pushNotification("+436601234567", "T9");

    // the download the notification starts, then each the retry alarm starts: the MMSC answers with an HTTP error
    ShadowSmsManager.DownloadMultimediaMessageParams download = null;
    for (int attempt = 0; attempt < 6; attempt++) {
      if (attempt > 0) {
        retryAlarm().send();
        shadowOf(Looper.getMainLooper()).idle();
      }
      download = MmsRetrievalHelper.runDownload();
      download.getDownloadedIntent().send(app, SmsManager.MMS_ERROR_HTTP_FAILURE, null);
      shadowOf(Looper.getMainLooper()).idle();
    }

    long id = ContentUris.parseId(Uri.parse(shadowOf(download.getDownloadedIntent()).getSavedIntent().getStringExtra("mms_uri")));
    Notification failed = notification(null, 400000 + (int) id);
    assertEquals(app.getString(R.string.message_downloading_failed), failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue(failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("+436601234567: "));
    assertEquals(id, shadowOf(failed.contentIntent).getSavedIntent().getLongExtra("messageId", 0));
    // no retry is left: the message has failed for good
    assertNull(retryAlarm());
  }

  /** The alarm the app set to retry the pending MMS transactions, or null. */
  private PendingIntent retryAlarm() {
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (alarm.operation != null && new ComponentName(app, TransactionReceiver.class)
          .equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) {
        return alarm.operation;
      }
    }
    return null;
  }
}
