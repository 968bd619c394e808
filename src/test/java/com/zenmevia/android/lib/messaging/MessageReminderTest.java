/*
 * Checks the reminder for unread messages from the settings screen to dismissal. The interval
 * picked in the notification settings is stored, and a delivered text schedules a repeating alarm
 * of that many hours. Firing the alarm reposts the notification so it alerts again, and dismissing
 * it cancels the alarm. reminder() finds that alarm by the MessageReminder component its
 * PendingIntent targets.
 */
package com.zenmevia.android.lib.messaging;

import static com.zenmevia.android.testing.NotificationTestHelper.deliverSms;
import static com.zenmevia.android.testing.NotificationTestHelper.notification;
import static com.zenmevia.android.testing.NotificationTestHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.NumberPicker;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageReminderTest extends AppTestBase {

  private static final String SENDER = "+4366099887766";

  private final Application app = RuntimeEnvironment.getApplication();

  /** The reminder's alarm, or null. */
  private ShadowAlarmManager.ScheduledAlarm reminder() {
    // Returns the first scheduled alarm whose saved intent targets MessageReminder, or null when
    // no reminder is set.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (MessageReminder.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
        return alarm;
      }
    }
    return null;
  }

  @Test
  public void theIntervalSetInTheSettingsRemindsOfAnUnreadMessageUntilTheNotificationIsDismissed() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    // the notification settings' reminder row opens the interval picker
    PreferenceFragment notifications = (PreferenceFragment) Robolectric.buildActivity(PreferencesActivity.class,
        App.getIntentPreferences(app, R.xml.preferences_notifications)).setup().get().getFragmentManager()
        .findFragmentById(com.zenmevia.android.theme.R.id.container);
    // The preferences activity is opened on the notifications XML and its fragment taken from the
    // theme's container id. Clicking the reminder row then opens the interval picker as the latest
    // alert dialog.
    notifications.onPreferenceTreeClick(notifications.getPreferenceScreen(), notifications.findPreference("notification_reminder_interval"));
    AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(2);
    // The picker's value of 2 is saved only on the positive button, and idling the looper lets the
    // stored preference update before it is read.
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, App.getAccountPreferences().getNotificationReminderInterval());

    deliverSms(SENDER, "Call me");
    ShadowAlarmManager.ScheduledAlarm alarm = reminder();
    // The interval counts in hours, so 2 gives 2 × 3,600,000 = 7,200,000 ms.
    assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

    // two hours later the still unread message alerts again
    Notification shown = notification(null, 7609);
    // Firing the alarm's PendingIntent is what the system does once the interval has passed.
    tap(alarm.operation);
    Notification reminded = notification(null, 7609);
    // A different Notification object shows the notification was posted again rather than left in
    // place.
    assertNotSame(shown, reminded);
    // FLAG_ONLY_ALERT_ONCE must be clear, or the repost would update silently.
    assertEquals(0, reminded.flags & Notification.FLAG_ONLY_ALERT_ONCE);
    assertTrue(reminded.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Call me"));

    // dismissing the notification ends the reminder
    tap(reminded.deleteIntent);
    assertNull(reminder());
  }
}
