/*
 * Checks the vibration that confirms a sent message while the screen is locked. With the
 * single-vibration-per-lock setting on, the first send vibrates and the next does not, and
 * unlocking resets this. The send helper queues a message to another app user through
 * MessageSendService and runs the queued services. It resets the vibrator shadow first, so each
 * check sees only that send.
 */
package com.zenmevia.android.lib.util;

import static com.zenmevia.android.testing.NotificationTestHelper.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

public class RingtoneUtilTest extends AppTestBase {

  /**
   * Robolectric gives each test a fresh application, so taking it once per test instance is
   * enough.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** A message sent through the app's users to a friend, as the thread's send button queues it. */
  private void send(String friend) throws Exception {
    // ShadowVibrator keeps its state across calls; resetting it here means a check after a send
    // reflects only that send.
    ShadowVibrator.reset();
    Conversation conversation = new Conversation();
    conversation.addRecipient(App.getContactManager().getContact(friend, false));
    MessageSendService.sendMessage(SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId, MessageOutbox.REQUEST_ID_NONE,
        conversation, "On my way", false, false);
    // The service is run twice because the send leads to a second service start. Idling the main
    // looper afterwards lets posted work, such as the vibration, run before the caller checks.
    runStartedService(MessageSendService.class);
    runStartedService(MessageSendService.class);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aSentMessageIsConfirmedByVibrationOnlyOnceWhileTheScreenIsLocked() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    String friend = "+" + ScreenHelper.newUser();
    ScreenHelper.signInNewUser();
    App.getAccountPreferences().setDeviceId(7);
    // as the settings store the options
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_vibrate_sending_confirmation", true)
        .putBoolean("notification_vibrate_screenlock_once", true).commit();
    // Puts the keyguard into restricted input mode so the screen counts as locked.
    shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);

    send(friend);
    assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
    // The confirmation vibration is expected to last 400 milliseconds.
    assertEquals(400, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
    send(friend);
    assertFalse(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());

    // unlocked and locked again
    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    shadowOf(Looper.getMainLooper()).idle();
    send(friend);
    assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
  }
}
