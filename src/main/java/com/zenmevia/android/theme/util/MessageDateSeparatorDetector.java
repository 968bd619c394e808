/*
 * Decides whether a date separator should appear beside a message, given its own timestamp and
 * those of its previous and next neighbours. All comparisons shift instants into local time with
 * the zone captured when the class loads, and day-level checks integer-divide by the length of a
 * day. DateSeparator is a small value holder for a separator's date and direction.
 */
package com.zenmevia.android.theme.util;

import java.util.TimeZone;

public class MessageDateSeparatorDetector
{
  private static TimeZone timezone = TimeZone.getDefault();

  public static class DateSeparator
  {
    private long date;

    private boolean incoming;

    public DateSeparator(long date, boolean incoming)
    {
      this.date = date;
      this.incoming = incoming;
    }

    public long getDate()
    {
      return date;
    }
  }

  private static boolean canBeGrouped(long timeMs, long otherTimeMs)
  {
    // The difference is signed, so any other time later than this one always counts as groupable.
    final long diff = (timeMs + timezone.getOffset(timeMs))
        - (otherTimeMs + timezone.getOffset(otherTimeMs));

    return diff < 15 * 60 * 1000;
  }

  /**
   * The number of local calendar days between the two instants; 0 means the same local day.
   */
  private static long getElapsedWeekdayCount(long firstTimeMs, long nowMs)
  {
    return (nowMs + timezone.getOffset(nowMs)) / (24 * 60 * 60 * 1000)
        - (firstTimeMs + timezone.getOffset(firstTimeMs)) / (24 * 60 * 60 * 1000);
  }

  private static boolean isNow(long previousTimeMs, long nowMs)
  {
    return (nowMs + timezone.getOffset(nowMs))
        - (previousTimeMs + timezone.getOffset(previousTimeMs)) < 60000;
  }

  private static boolean isSameDay(long previousTimeMs, long nowMs)
  {
    return (previousTimeMs + timezone.getOffset(previousTimeMs))
        / (24 * 60 * 60 * 1000) == (nowMs + timezone.getOffset(nowMs))
        / (24 * 60 * 60 * 1000);
  }

  private static boolean isToday(long previousTimeMs, long nowMs)
  {
    return (previousTimeMs + timezone.getOffset(previousTimeMs)) / (24 * 60 * 60 * 1000) == (nowMs + timezone.getOffset(nowMs))
        / (24 * 60 * 60 * 1000);
  }

  private static boolean isYesterday(long previousTimeMs, long nowMs)
  {
    return (nowMs + timezone.getOffset(nowMs)) / (24 * 60 * 60 * 1000) == (previousTimeMs + timezone.getOffset(previousTimeMs))
        / (24 * 60 * 60 * 1000) + 1;
  }

  /**
   * Checks run in order. First, a message just now whose predecessor is not gets a separator only
   * if it cannot be grouped with the next one. Second, a message from today or yesterday gets one
   * when the next message falls on another day or more than 15 minutes away. Third, a separator
   * appears where the day count from now changes between two and six days back. Finally, it
   * appears on any local day change from the previous message.
   */
  public static boolean shouldDisplaySeparator(long previousTimeMs, long nextTimeMs, long timeMs)
  {
    final long nowMs = System.currentTimeMillis();

    // check if current time message
    if (isNow(timeMs, nowMs) && !isNow(previousTimeMs, nowMs))
    {
      return !canBeGrouped(timeMs, nextTimeMs);
    }

    // check if current date message
    if (isToday(timeMs, nowMs) || isYesterday(timeMs, nowMs))
    {
      if (!isSameDay(timeMs, nextTimeMs))
      {
        // new date coming
        return true;
      }
      else if (!canBeGrouped(timeMs, nextTimeMs))
      {
        return true;
      }
    }

    // check if we passed a week day
    long elapsedWeekdayCountMs = getElapsedWeekdayCount(timeMs, nowMs);
    // For example, a message 3 days old whose predecessor is 4 days old gets a separator; 0 or 1
    // day, or a week or more, falls through to the day-change check.
    if (getElapsedWeekdayCount(previousTimeMs, nowMs) != elapsedWeekdayCountMs && elapsedWeekdayCountMs > 1
        && elapsedWeekdayCountMs < 7)
    {
      return true;
    }

    // check if we passed a day
    if (!isSameDay(timeMs, previousTimeMs))
    {
      return true;
    }

    return false;
  }


}
