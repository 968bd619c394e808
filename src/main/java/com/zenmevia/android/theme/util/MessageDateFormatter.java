/*
 * Turns epoch-millisecond timestamps into relative, human-readable labels using formats and
 * strings loaded from resources. A lazily created singleton holds these, and it keeps the first
 * context's strings and the time zone in effect at construction. Each public method walks a
 * cascade from the finest to the coarsest bucket and returns at the first match. Day comparisons
 * shift each instant by its zone offset and integer-divide by the length of a day, which gives
 * local calendar-day numbers that can be compared or subtracted.
 */
package com.zenmevia.android.theme.util;

import android.content.Context;

import com.zenmevia.android.theme.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class MessageDateFormatter
{
  private static MessageDateFormatter instance;
  private DateFormat formatGeneralDate;
  private DateFormat formatGeneralDateLong;
  private DateFormat formatSameDay;
  private DateFormat formatSameHour;
  private DateFormat formatSameHourLong;
  private DateFormat formatSameWeek;
  private DateFormat formatSameWeekLong;
  private DateFormat formatSameYear;
  private DateFormat formatTime;
  private String formatYesterday;
  private String stringNow;
  private String stringToday;
  private String stringTomorrow;

  private TimeZone timezone;

  protected MessageDateFormatter(Context context)
  {
    stringNow = context.getString(R.string.message_date_format_now);
    stringToday = context.getString(R.string.message_date_format_today);
    stringTomorrow = context.getString(R.string.message_date_format_tomorrow);
    // These two formats print the elapsed duration (now minus time) as if it were an instant, so
    // they are pinned to UTC below; otherwise the zone offset would be added to the minutes shown.
    formatSameHour = new SimpleDateFormat(context.getString(R.string.message_date_format_samehour));
    formatSameHourLong = new SimpleDateFormat(context.getString(R.string.message_date_format_samehour_long));
    formatSameDay = android.text.format.DateFormat.getTimeFormat(context);
    formatSameWeek = new SimpleDateFormat(context.getString(R.string.message_date_format_sameweek));
    formatSameWeekLong = new SimpleDateFormat(context.getString(R.string.message_date_format_sameweek_long));
    formatSameYear = android.text.format.DateFormat.getMediumDateFormat(context);
    formatGeneralDate = android.text.format.DateFormat.getDateFormat(context);
    formatGeneralDateLong = android.text.format.DateFormat.getLongDateFormat(context);
    formatTime = android.text.format.DateFormat.getTimeFormat(context);
    formatYesterday = context.getString(R.string.message_date_format_yesterday);
    timezone = TimeZone.getDefault();
    formatSameHour.setTimeZone(TimeZone.getTimeZone("UTC"));
    formatSameHourLong.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Unsynchronised lazy init; only the first caller's context is ever used to load the strings and
   * formats.
   */
  public static MessageDateFormatter getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new MessageDateFormatter(context);
    }
    return instance;
  }

  private boolean isEarlierThanOneWeek(long timeMs, long nowMs)
  {
    // True when the local day numbers differ by less than 7. For example, day 18994 against
    // today's day 19000 differs by 6, so it counts as within a week.
    return (nowMs + timezone.getOffset(nowMs)) / (24 * 60 * 60 * 1000)
        - (timeMs + timezone.getOffset(timeMs)) / (24 * 60 * 60 * 1000) < 7;
  }

  private boolean isNow(long timeMs, long nowMs)
  {
    // A time later than now gives a negative difference, so format and formatHeadings label any
    // future time as "now".
    return (nowMs + timezone.getOffset(nowMs))
        - (timeMs + timezone.getOffset(timeMs)) < 60000;
  }

  private boolean isSameDay(long previousTimeMs, long nowMs)
  {
    return (nowMs + timezone.getOffset(nowMs)) / (24 * 60 * 60 * 1000)
        == (previousTimeMs + timezone.getOffset(previousTimeMs)) / (24 * 60 * 60 * 1000);
  }

  private boolean isSameHour(long timeMs, long nowMs)
  {
    return (nowMs + timezone.getOffset(nowMs))
        - (timeMs + timezone.getOffset(timeMs)) < 60000 * 60;
  }

  private boolean isSameYear(long timeMs, long nowMs)
  {
    // The year is compared as text in the device's current default zone, unlike the other checks,
    // which use the zone captured at construction.
    return android.text.format.DateFormat.format("yyyy", timeMs).equals(android.text.format.DateFormat.format("yyyy", nowMs));
  }

  private boolean isTomorrow(long previousTimeMs, long nowMs)
  {
    // The given time's local day must be exactly one after today's.
    return (nowMs + timezone.getOffset(nowMs)) / (24 * 60 * 60 * 1000) == (previousTimeMs + timezone.getOffset(previousTimeMs))
        / (24 * 60 * 60 * 1000) - 1;
  }

  private boolean isYesterday(long previousTimeMs, long nowMs)
  {
    return (nowMs + timezone.getOffset(nowMs)) / (24 * 60 * 60 * 1000) == (previousTimeMs + timezone.getOffset(previousTimeMs))
        / (24 * 60 * 60 * 1000) + 1;
  }

  public String format(long time)
  {
    final long now = System.currentTimeMillis();

    if (isNow(time, now))
    {
      return stringNow;
    }
    else if (isSameHour(time, now))
    {
      // For example, 25 minutes ago is 1,500,000 ms, which formats in UTC as 00:25 of the epoch
      // day, so a minutes pattern prints 25.
      return formatSameHour.format(now - time);
    }
    else if (isSameDay(time, now))
    {
      return formatSameDay.format(time);
    }
    else if (isEarlierThanOneWeek(time, now))
    {
      return formatSameWeek.format(time);
    }
    else if (isSameYear(time, now))
    {
      String result = formatSameYear.format(time);

      Calendar timeCal = Calendar.getInstance();
      timeCal.setTimeInMillis(time);
      // Removes the current year's digits together with any adjacent commas, spaces or dots from
      // the medium date.
      result = result.replaceAll("[, ]*" + String.valueOf(timeCal.get(Calendar.YEAR)) + "[,\\. ]*", "");

      return result;
    }
    else
    {
      return formatGeneralDate.format(time);
    }
  }

  public String formatHeadings(long time)
  {
    final long now = System.currentTimeMillis();

    if (isNow(time, now))
    {
      return stringNow;
    }
    else if (isSameHour(time, now))
    {
      return formatSameHourLong.format(now - time);
    }
    else if (isSameDay(time, now))
    {
      return formatSameDay.format(time);
    }
    else if (isYesterday(time, now))
    {
      // The yesterday string is a format pattern that receives the local time of day as its
      // argument.
      return String.format(formatYesterday, formatSameDay.format(time));
    }
    else if (isEarlierThanOneWeek(time, now))
    {
      return formatSameWeekLong.format(time);
    }
    else if (isSameYear(time, now))
    {
      String result = formatGeneralDateLong.format(time);

      Calendar timeCal = Calendar.getInstance();
      timeCal.setTimeInMillis(time);
      result = result.replaceAll("[, ]*" + String.valueOf(timeCal.get(Calendar.YEAR)) + "[,\\. ]*", "");

      return result;
    }
    else
    {
      return formatGeneralDateLong.format(time);
    }
  }

  public String formatScheduling(long time)
  {
    final long now = System.currentTimeMillis();

    // No "now" or same-hour check applies here; scheduling only distinguishes today, tomorrow and
    // any other date.
    if (isSameDay(time, now))
    {
      return stringToday;
    }
    else if(isTomorrow(time, now))
    {
      return stringTomorrow;
    }
    else
    {
      return formatGeneralDate.format(time);
    }
  }

  public String formatTime(long time)
  {
    return formatTime.format(time);
  }

}
