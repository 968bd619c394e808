package com.zenmevia.android.lib.activity;

/**
 * Holds the listener of the SMS usage start-day picker (SmsUsageDialog); no screen starts from
 * here.
 */
public class SmsUsageActivity {

    public interface OnStartDayChangeListener {
        void onStartDayChanged();
    }
}
