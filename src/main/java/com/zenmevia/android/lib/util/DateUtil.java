/*
 * Day arithmetic on millisecond timestamps. daysBetween truncates the raw difference toward zero,
 * and isSameDay compares local days using the default time zone's offset.
 */
package com.zenmevia.android.lib.util;

import java.util.TimeZone;

public class DateUtil {
	private static TimeZone timezone = TimeZone.getDefault();
	
	public static int daysBetween(long dateOne, long dateTwo) {
		return (int) ((dateTwo - dateOne) / 86400000L);
	}
	
	public static boolean isSameDay(long dateOne, long dateTwo) {
		final long dayOne = (dateOne + timezone.getOffset(dateOne)) / 86400000L;
		final long dayTwo = (dateTwo + timezone.getOffset(dateTwo)) / 86400000L;
		return dayOne == dayTwo;
	}
}
