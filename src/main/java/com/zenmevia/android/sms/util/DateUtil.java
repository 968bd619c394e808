/*
 * Tells whether two epoch-millisecond times fall on the same local day, comparing day numbers
 * after adding the default zone's offset.
 */
package com.zenmevia.android.sms.util;

import java.util.TimeZone;

public class DateUtil
{
    private static TimeZone timezone = TimeZone.getDefault();
    
    public static boolean isSameDay(long time1, long time2)
    {
        return (time1 + timezone.getOffset(time1)) / (3600 * 1000 * 24) == (time2 + timezone.getOffset(time2)) / (3600 * 1000 * 24);
    }
}
