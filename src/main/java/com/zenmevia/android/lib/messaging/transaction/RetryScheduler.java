/*
 * Works on the pending message rows that the telephony provider keeps for MMS transactions.
 * scheduleRetry raises a message's retry index and, while the index still fits RETRY_INTERVALS,
 * sets the next due time one interval ahead; once the index passes the last interval, it marks the
 * error permanent and shows a failure notification. setRetryAlarm scans all pending rows and sets
 * a single alarm at the earliest due time among the rows whose error is not permanent, so the
 * alarm reflects the rows as they stood at its last call.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.MmsSms;
import android.provider.Telephony.MmsSms.PendingMessages;

import com.google.android.mms.pdu.PduPersister;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.util.DownloadManager;
import com.zenmevia.android.lib.util.PendingMessagesUtil;

import org.apache.log4j.Logger;

/**
 * Reschedules a failed MMS transaction with a growing delay, until it has failed once for every
 * delay; then the message is marked as failed for good and the user is told. The retry alarm
 * starts TransactionService at the earliest due time.
 */
public class RetryScheduler
{
    private static Logger logger = Logger.getLogger(RetryScheduler.class);

    // 1m, 5m, 15m, 30m, 60m
    private static final long[] RETRY_INTERVALS = new long[]
        { 60*1000L, 5*60*1000L, 15*60*1000L, 30*60*1000L, 60*60*1000L };

    /**
     * Created once, with the application context, under the class lock.
     */
    private static RetryScheduler instance;

    private final Context context;

    private RetryScheduler(Context context)
    {
        this.context = context;
    }

    public static synchronized RetryScheduler getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new RetryScheduler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Does nothing for a message without a pending entry.
     */
    public void scheduleRetry(Uri uri)
    {
        // The message id is the last path segment of the uri; the pending row is looked up by
        // MSG_ID, not by the row's own _ID.
        long msgId = ContentUris.parseId(uri);
        Cursor cursor = context.getContentResolver().query(PendingMessages.CONTENT_URI,
                new String[] { PendingMessages._ID, PendingMessages.RETRY_INDEX },
                PendingMessages.MSG_ID + "=?", new String[] { Long.toString(msgId) }, null);
        if (cursor == null)
        {
            return;
        }

        try
        {
            // With no pending row there is nothing to retry, so the method returns without
            // changing any state or showing a notification.
            if (!cursor.moveToFirst())
            {
                return;
            }

            long now = System.currentTimeMillis();
            // The stored index plus one: a stored 0 gives 1, which picks RETRY_INTERVALS[0], one
            // minute.
            int retryIndex = cursor.getInt(1) + 1;

            ContentValues values = new ContentValues(4);
            values.put(PendingMessages.RETRY_INDEX, retryIndex);
            values.put(PendingMessages.LAST_TRY, now);
            // With five intervals, indexes 1 to 5 schedule a retry and index 6 is the first
            // permanent failure, so a message gets five retries after its first failure.
            if (retryIndex <= RETRY_INTERVALS.length)
            {
                values.put(PendingMessages.ERROR_TYPE, MmsSms.ERR_TYPE_GENERIC);
                // For example, retryIndex 3 gives now plus 15 minutes, before PendingMessagesUtil
                // corrects the due time.
                values.put(PendingMessages.DUE_TIME,
                        PendingMessagesUtil.getCorrectedDueTime(now + RETRY_INTERVALS[retryIndex - 1]));

                DownloadManager.getInstance().markState(uri, 130);
            }
            else
            {
                // No DUE_TIME is written here, so the row keeps its old due time, and
                // setRetryAlarm skips the row because of this error type.
                values.put(PendingMessages.ERROR_TYPE, MmsSms.ERR_TYPE_GENERIC_PERMANENT);

                DownloadManager.getInstance().markState(uri, 135);

                SmsMmsMessage message = MessageManager.getMessage(context, msgId, 1);
                if (message != null)
                {
                    // Shown only if the message can still be loaded.
                    MessageNotification.showMmsDownloadingFailedNotification(context, message.getThreadId(), message);
                }
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("schedule retry " + retryIndex + " for " + uri);
            }

            // the device's provider changes pending entries through the table's URI alone
            context.getContentResolver().update(PendingMessages.CONTENT_URI, values,
                    PendingMessages._ID + "=" + cursor.getLong(0), null);
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Sets the alarm to the earliest due time of the messages still to be retried, or cancels it
     * when there are none.
     */
    public static void setRetryAlarm(Context context)
    {
        // Long.MAX_VALUE means no retry is due, which makes the code below cancel the alarm.
        long dueTime = Long.MAX_VALUE;

        // Passing Long.MAX_VALUE as the cutoff returns every pending row, whatever its due time.
        Cursor cursor = PduPersister.getPduPersister(context).getPendingMessages(Long.MAX_VALUE);
        if (cursor != null)
        {
            try
            {
                int columnDueTime = cursor.getColumnIndexOrThrow(PendingMessages.DUE_TIME);
                int columnErrorType = cursor.getColumnIndexOrThrow(PendingMessages.ERROR_TYPE);
                while (cursor.moveToNext())
                {
                    // Error types below ERR_TYPE_GENERIC_PERMANENT are retryable; rows with a
                    // permanent failure never affect the alarm time.
                    if (cursor.getInt(columnErrorType) < MmsSms.ERR_TYPE_GENERIC_PERMANENT)
                    {
                        dueTime = Math.min(dueTime, cursor.getLong(columnDueTime));
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }

        Intent intent = new Intent("android.intent.action.ACTION_ONALARM", null, context, TransactionReceiver.class);
        // Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on every call, so set
        // replaces the previous alarm and cancel removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (dueTime < Long.MAX_VALUE)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("next retry at " + dueTime);
            }
            // RTC does not wake the device, so the alarm is delivered at the first wake-up after
            // the due time.
            alarmManager.set(AlarmManager.RTC, dueTime, pendingIntent);
        }
        else
        {
            alarmManager.cancel(pendingIntent);
        }
    }
}
