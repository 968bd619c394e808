/*
 * Opens the schedule picker on a fixed future time and checks that the date and time pickers show
 * it. It then sets the time to 9:05 and saves. The saved result must not be RESULT_OK and must
 * carry the picked time in milliseconds under schedule_date.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.LibApp;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class ScheduleActivityTest extends AppTestBase {

  @Test
  public void opensOnTheDraftsTimeAndHandsThePickedTimeBackOutsideResultOk() {
    Calendar scheduled = Calendar.getInstance();
    scheduled.add(Calendar.DAY_OF_MONTH, 3);
    scheduled.set(2030, Calendar.MARCH, 14, 18, 45, 0);
    // Clearing milliseconds keeps the expected value on a whole minute, which is all the pickers
    // can express.
    scheduled.set(Calendar.MILLISECOND, 0);

    // as the compose screen and the message list start it
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class);
    // The extra is 30 seconds past 18:45. The pickers still show 18:45, and the value returned
    // after picking 9:05 has zero seconds, so everything below the minute is dropped.
    intent.putExtra("schedule_date", scheduled.getTimeInMillis() + 30000);
    ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();

    DatePicker date = activity.findViewById(R.id.picker_date);
    TimePicker time = activity.findViewById(R.id.picker_time);
    assertEquals(2030, date.getYear());
    assertEquals(Calendar.MARCH, date.getMonth());
    assertEquals(14, date.getDayOfMonth());
    assertEquals(18, (int) time.getCurrentHour());
    assertEquals(45, (int) time.getCurrentMinute());

    time.setCurrentHour(9);
    time.setCurrentMinute(5);
    // The save menu item must exist and be handled, or clickMenuItem returns false.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.save));

    ShadowActivity shadow = shadowOf(activity);
    assertTrue(activity.isFinishing());
    // RESULT_OK would go to the callers' attachment handler instead of the schedule
    assertNotEquals(Activity.RESULT_OK, shadow.getResultCode());
    // The expected result is the same day with the hour and minute changed; seconds and
    // milliseconds stay zero.
    scheduled.set(Calendar.HOUR_OF_DAY, 9);
    scheduled.set(Calendar.MINUTE, 5);
    assertEquals(scheduled.getTimeInMillis(), shadow.getResultIntent().getLongExtra("schedule_date", 0));
  }
}
