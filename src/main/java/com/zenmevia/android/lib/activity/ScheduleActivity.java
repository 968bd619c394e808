package com.zenmevia.android.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.activity.ThemedActivity;

import java.util.Calendar;

/**
 * Picks the date and time a message is sent at. Opens on the schedule_date extra when given,
 * else on now, and hands the chosen time back in schedule_date.
 */
public class ScheduleActivity extends ThemedActivity {

    /**
     * The callers pass RESULT_OK results to their attachment handler, and read schedule_date from
     * any other result that carries data, so the chosen time comes back under this code.
     */
    private static final int RESULT_SCHEDULED = RESULT_FIRST_USER;

    private DatePicker datePicker;
    private TimePicker timePicker;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.menu_schedule_message);

        Calendar calendar = Calendar.getInstance();
        long scheduleDate = getIntent().getLongExtra("schedule_date", 0);
        if (scheduleDate > 0) {
            calendar.setTimeInMillis(scheduleDate);
        }

        datePicker = (DatePicker) findViewById(R.id.picker_date);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        timePicker = (TimePicker) findViewById(R.id.picker_time);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule_activity, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            save();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The time is taken to the minute; a time in the past is handed back too and the callers drop
     * it.
     */
    @SuppressWarnings("deprecation")
    private void save() {
        datePicker.clearFocus();
        timePicker.clearFocus();

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());

        Intent data = new Intent();
        data.putExtra("schedule_date", calendar.getTimeInMillis());
        setResult(RESULT_SCHEDULED, data);
        finish();
    }
}
