/*
 * Lets the user pick the day on which SMS usage counting starts, using a number picker that opens
 * on the stored day, and saves the chosen day to the account preferences.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SmsUsageActivity;

public class SmsUsageDialog extends NumberPickerDialog {

    private SmsUsageActivity.OnStartDayChangeListener listener;


    public SmsUsageDialog(final Context context) {
        super(context, App.getAccountPreferences().getSmsUsageStartDay(), 1, 31,
                1, R.string.sms_usage_activity_dialog_title, 0);
    }


    @Override
    public void onNumberSet(final int startDay) {
        // The day is saved before the listener fires, so a listener that rereads the preference
        // sees the new day.
        App.getAccountPreferences().setSmsUsageStartDay(startDay);
        if (listener != null) {
            listener.onStartDayChanged();
        }
    }


    public void setOnStartDayChangeListener(final SmsUsageActivity.OnStartDayChangeListener listener) {
        // May stay null, in which case a set number is only saved.
        this.listener = listener;
    }

}
