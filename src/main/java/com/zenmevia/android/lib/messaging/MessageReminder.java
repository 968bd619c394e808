/*
 * Drives the repeating unread message reminder through AlarmManager. startMessageReminder arms a
 * repeating wakeup alarm whose PendingIntent targets this receiver, and onReceive either posts the
 * notification again or, for the cancel action, stops the alarm. Start and stop build the same
 * PendingIntent through getReminderIntent, which is how cancel finds the alarm that start set.
 */
package com.zenmevia.android.lib.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;

/**
 * Repeats the unread message notification every reminder interval (in hours, from the account
 * preferences) until the notification is cleared or dismissed.
 */
public class MessageReminder extends BroadcastReceiver {

    private static final String INTENT_ACTION_MESSAGE_REMINDER = "com.zenmevia.android.lib.MESSAGE_REMINDER";

    /**
     * Sent when the user dismisses the unread message notification.
     */
    private static final String INTENT_ACTION_MESSAGE_REMINDER_CANCEL = "com.zenmevia.android.lib.MESSAGE_REMINDER_CANCEL";

    /**
     * Starting again replaces the pending alarm, so the next reminder is one interval from now.
     */
    public static void startMessageReminder() {
        Context context = App.getContext();
        // Hours from the preferences times the milliseconds in an hour, so 2 gives 7,200,000 ms; a
        // value of 0 or less arms no alarm at all.
        long interval = App.getAccountPreferences().getNotificationReminderInterval() * AlarmManager.INTERVAL_HOUR;
        if (interval > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first alarm fires one interval from now and then every interval after that;
            // RTC_WAKEUP wakes the device for each one.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
                    getReminderIntent(context));
        }
    }

    public static void stopMessageReminder() {
        Context context = App.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getReminderIntent(context));
    }

    private static PendingIntent getReminderIntent(Context context) {
        // The action, the component and request code 0 must stay the same on every call, because
        // the alarm manager matches PendingIntents on them; changing any of them would leave an
        // alarm set by start unreachable by stop.
        Intent intent = new Intent(INTENT_ACTION_MESSAGE_REMINDER, null, context, MessageReminder.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cancel action is checked first; an intent with any other action does nothing.
        if (INTENT_ACTION_MESSAGE_REMINDER_CANCEL.equals(intent.getAction())) {
            stopMessageReminder();
        } else if (INTENT_ACTION_MESSAGE_REMINDER.equals(intent.getAction())) {
            // alerts again for the messages that are still unread; with none left the
            // notification is cleared, which stops the reminder
            MessageNotification.updateNotification(context, true);
        }
    }
}
