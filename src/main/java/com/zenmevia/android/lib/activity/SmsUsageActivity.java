/*
 * Sums the four message counters over the current billing cycle and shows them. onCreate makes the
 * cycle text the click target and runs loadUsage once, and each click opens a fresh SmsUsageDialog
 * whose listener runs loadUsage again. loadUsage reads the start day, finds the first midnight of
 * the cycle, adds up every SmsUsageUtil entry from then on and writes the counters and the cycle
 * text. The counts are taken only at creation and after a start-day change, not on resume.
 */
package com.zenmevia.android.lib.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dialog.SmsUsageDialog;
import com.zenmevia.android.lib.util.SmsUsageUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Shows the SMS and MMS sent in the current billing cycle (SMS, SMS by cloud, MMS, MMS by cloud)
 * from the daily counters of SmsUsageUtil. The cycle starts on the stored start day of the month;
 * its text opens SmsUsageDialog to change that day, and the counts are taken anew.
 */
public class SmsUsageActivity extends ThemedActivity implements View.OnClickListener {

    /**
     * Callback handed to SmsUsageDialog; the one passed in onClick reloads the counts.
     */
    public interface OnStartDayChangeListener {
        void onStartDayChanged();
    }

    /**
     * Kept as a field because loadUsage rewrites its text on every reload; it is also the view
     * whose click opens the dialog.
     */
    private TextView cycleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sms_usage_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.preference_sms_usage_title);

        cycleText = (TextView) findViewById(R.id.cycleText);
        cycleText.setOnClickListener(this);

        loadUsage();
    }

    @Override
    public void onClick(View view) {
        // A new dialog, with its own listener, on each click.
        SmsUsageDialog dialog = new SmsUsageDialog(this);
        dialog.setOnStartDayChangeListener(new OnStartDayChangeListener() {
            @Override
            public void onStartDayChanged() {
                loadUsage();
            }
        });
        dialog.show();
    }

    /**
     * Counts the days from the start of the cycle that holds today: this month's start day, or last
     * month's while today is before it. A month shorter than the start day starts on its last day.
     */
    private void loadUsage() {
        int startDay = App.getAccountPreferences().getSmsUsageStartDay();

        Calendar today = Calendar.getInstance();
        // Day one of this month at midnight; only the month and the day of the month change below.
        Calendar start = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
        // Example: start day 31 on 15 February of a 28-day February compares 15 with 28, so the
        // cycle moves back and starts on 31 January; on 28 February it starts that same day.
        if (today.get(Calendar.DAY_OF_MONTH) < Math.min(startDay, today.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            start.add(Calendar.MONTH, -1);
        }
        start.set(Calendar.DAY_OF_MONTH, Math.min(startDay, start.getActualMaximum(Calendar.DAY_OF_MONTH)));

        int sms = 0;
        int remote = 0;
        int mms = 0;
        int remoteMms = 0;
        // The map is keyed by time in milliseconds; tailMap keeps the entries from the cycle start
        // onward, one at exactly that time included.
        for (SmsUsageUtil.SmsUsageItem item : SmsUsageUtil.load().tailMap(start.getTimeInMillis()).values()) {
            sms += item.getSms();
            remote += item.getRemote();
            mms += item.getMms();
            remoteMms += item.getRemoteMms();
        }

        ((TextView) findViewById(R.id.smsCounter)).setText(String.valueOf(sms));
        ((TextView) findViewById(R.id.remoteCounter)).setText(String.valueOf(remote));
        ((TextView) findViewById(R.id.mmsCounter)).setText(String.valueOf(mms));
        ((TextView) findViewById(R.id.remoteMmsCounter)).setText(String.valueOf(remoteMms));
        cycleText.setText(getString(R.string.sms_usage_activity_cycle_change_text, startDay));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
