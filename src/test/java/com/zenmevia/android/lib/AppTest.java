/*
 * Checks with Robolectric what the application sets up when the process starts, using the state
 * AppTestBase leaves after waiting for the start-up work. It covers the push sender id of the
 * named Firebase app, the order of the API auth handlers and the default uncaught exception
 * handler. It also covers a notification channel, the stored version and push-id flags, the SMS
 * usage start day and the next scheduled sync alarm. Finally it checks that an uncaught exception
 * on another thread is written to the account preferences.
 */
package com.zenmevia.android.lib;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.zenmevia.android.lib.net.api.auth.GoogleAuthHandler;
import com.zenmevia.android.lib.net.api.auth.MysmsAuthHandler;
import com.zenmevia.android.sms.MysmsApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppTest extends AppTestBase {

  @Test
  public void theProcessStartSetsUpTheAppAndItsBackgroundWork() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof MysmsApp);

    // on the main thread: push, auth handlers in the resource's order, crash handler
    assertEquals(app.getString(R.string.c2dm_sender_id), FirebaseApp.getInstance("fcm").getOptions().getGcmSenderId());
    // The handlers are checked by position, so changing their order fails here.
    assertTrue(App.getApiAuthHandlers().get(0) instanceof GoogleAuthHandler);
    assertTrue(App.getApiAuthHandlers().get(1) instanceof MysmsAuthHandler);
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof App.AppUncaughtExceptionHandler);

    // on the start-up thread (AppTestBase waited for it): notification channels, the version
    // upgrade, the SMS usage day and the sync alarm
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(notifications.getNotificationChannel("chat-single"));
    assertEquals(App.getVersionCode(), App.getAccountPreferences().getLastVersionCode());
    // Start-up leaves the push id flagged as outdated.
    assertTrue(App.getAccountPreferences().isC2dmIdOutdated());
    assertTrue(App.getAccountPreferences().getSmsUsageStartDay() > 0);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Only the next alarm is checked, so the sync alarm must be the earliest one scheduled.
    assertEquals("com.zenmevia.android.lib.WAKE_SYNC",
        shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

    // a crash is kept for the report the next start sends
    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("broken");
    });
    crashing.start();
    // join returns once the thread has died, by which time the default handler has run.
    crashing.join();
    assertTrue(App.getAccountPreferences().getAppCrashException().contains("IllegalStateException: broken"));
  }
}
