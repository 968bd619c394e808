package com.zenmevia.android.lib.messaging;

import static com.zenmevia.android.testing.NotificationTestHelper.notification;
import static com.zenmevia.android.testing.NotificationTestHelper.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
}
