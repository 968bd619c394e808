/*
 * Checks that a time five minutes back formats as "5 min" while the default zone is Asia/Kolkata,
 * whose offset from UTC includes a half hour.
 */
package com.zenmevia.android.theme.util;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageDateFormatterTest extends AppTestBase {

  @Test
  public void aTimeWithinTheHourShowsTheMinutesSinceAlsoInAZoneOfHalfHours() {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    try {
      MessageDateFormatter formatter = new MessageDateFormatter(RuntimeEnvironment.getApplication());

      assertEquals("5 min", formatter.format(System.currentTimeMillis() - 5 * 60000));
    } finally {
      // Restored in finally so that a failing assertion cannot leave the changed zone in place for
      // later tests.
      TimeZone.setDefault(zone);
    }
  }
}
