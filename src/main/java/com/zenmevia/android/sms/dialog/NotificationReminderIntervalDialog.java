/*
 * Lets the user pick the notification reminder interval from 0 to 60 in steps of 1, starting at
 * the stored value and saving the chosen number back to the account preferences.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;

public class NotificationReminderIntervalDialog extends NumberPickerDialog {

    public NotificationReminderIntervalDialog(Context context) {
        super(context, App.getAccountPreferences().getNotificationReminderInterval(), 0, 60, 1,
                        R.string.preference_notification_reminder_title);
    }

    @Override
    public void onNumberSet(int number) {
        App.getAccountPreferences().setNotificationReminderInterval(number);
    }
}
