/*
 * Holds static helpers for queued MMS work. Three due-time helpers produce timestamps: "now" as 0,
 * now plus one minute, and now plus one hour. processPendingMessages uses the hour-ahead cutoff to
 * ask PduPersister whether anything is queued, and starts TransactionService only when the app is
 * the default SMS app. rescheduleUnsentMessage and updateDueTime write to the pending-messages
 * table, keyed by message id, so that the transaction service picks those rows up again.
 */
package com.zenmevia.android.lib.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.google.android.mms.pdu.PduPersister;
import com.zenmevia.android.lib.messaging.transaction.TransactionService;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;

@SuppressLint("NewApi")
public final class PendingMessagesUtil {

    private PendingMessagesUtil() {
    }

    /**
     * Returns 0, a moment already in the past, so a row written with this due time is due at once;
     * both update methods below store it.
     */
    public static long getDueTime() {
        return 0L;
    }

    // -----------
    // returns the requested due time, but at least one minute from now
    // -----------
    public static long getCorrectedDueTime(long requestedDueTime) {
        // Example: a request for 10 seconds from now gives now + 60000 ms, while a request for 5
        // minutes from now is returned unchanged.
        return Math.max(requestedDueTime, System.currentTimeMillis() + 60 * 1000L);
    }

    public static long getMaximumDueTimeForQueue() {
        // Gives now plus 3600000 ms, so processPendingMessages counts a message as pending if it
        // falls due within the next hour.
        return System.currentTimeMillis() + 60 * 60 * 1000L;
    }

    // -----------
    // starts the transaction service if this is the default sms app
    // (and, if requested, only when pending messages exist)
    // -----------
    public static void processPendingMessages(Context context, boolean checkPendingMessages) {
        if (App.isDefaultSmsApp(context, false)) {
            boolean startService = true;
            if (checkPendingMessages) {
                Cursor cursor = PduPersister.getPduPersister(context).getPendingMessages(getMaximumDueTimeForQueue());
                // A null cursor is treated like an empty one, and any non-null cursor is closed
                // before the service is started.
                if (cursor == null || cursor.getCount() == 0) {
                    startService = false;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (startService) {
                Intent injectIfc = new Intent(context, TransactionService.class);
                DaggerForegroundService.startForegroundService(context, injectIfc, 0);
            }
        }
    }

    /**
     * Makes a failed MMS due again now, with all its retries.
     */
    public static void rescheduleUnsentMessage(Context context, SmsMmsMessage message) {
        ContentValues values = new ContentValues();
        // Clearing the error type and setting the retry index back to 0 gives the message its full
        // retry sequence again.
        values.put(Telephony.MmsSms.PendingMessages.ERROR_TYPE, Telephony.MmsSms.NO_ERROR);
        values.put(Telephony.MmsSms.PendingMessages.RETRY_INDEX, 0);
        values.put(Telephony.MmsSms.PendingMessages.DUE_TIME, getDueTime());
        // Only rows whose MSG_ID equals the message id change; if the message has no pending row,
        // the update affects nothing.
        context.getContentResolver().update(Telephony.MmsSms.PendingMessages.CONTENT_URI, values,
                Telephony.MmsSms.PendingMessages.MSG_ID + "=?", new String[] { Long.toString(message.getId()) });
    }

    public static void updateDueTime(Context context, long msgId) {
        ContentValues values = new ContentValues();
        values.put(Telephony.MmsSms.PendingMessages.DUE_TIME, getDueTime());
        // Unlike rescheduleUnsentMessage, this changes only the due time, so the error type and
        // retry index keep their current values.
        context.getContentResolver().update(Telephony.MmsSms.PendingMessages.CONTENT_URI, values, Telephony.MmsSms.PendingMessages.MSG_ID + "=" + msgId, null);
    }
}
