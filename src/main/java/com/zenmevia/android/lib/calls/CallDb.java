/*
 * Turns call log rows into Call objects. Every public lookup (by id, the whole log, or the rows
 * matching a given call) goes through the private getCalls. That method queries with a fixed
 * projection sorted by date and maps each cursor row by column position. A query that returns no
 * cursor yields an empty list rather than an error.
 */
package com.zenmevia.android.lib.calls;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.ContentResolverUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's call log. The caller must hold READ_CALL_LOG.
 */
public class CallDb {

    /**
     * The cursor is read by index 0 to 5 in this order, so moving or adding a column means
     * changing the reads in getCalls too.
     */
    private static final String[] PROJECTION = new String[] {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.NEW
    };

    public static Call getCall(Context context, long callId) {
        // The id appended to the content URI selects at most one row; null when that call is not
        // in the log.
        List<Call> calls = getCalls(context, ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, callId), null, null);
        return calls.isEmpty() ? null : calls.get(0);
    }

    /**
     * All calls of the log, oldest first.
     */
    public static List<Call> getCalls(Context context) {
        return getCalls(context, CallLog.Calls.CONTENT_URI, null, null);
    }

    /**
     * The calls of the log that are the given call: the same date and duration, and the same
     * number once both are normalized (or no number on either side).
     */
    public static List<Call> getCalls(Context context, Call call) {
        List<Call> calls = new ArrayList<Call>();
        // Both numbers are normalized so that one number written in two formats still matches; a
        // null number matches only another null.
        String number = call.getNumber() == null ? null : I18n.normalizeMsisdn(call.getNumber());

        // Date and duration are filtered by the provider; the number is compared here because the
        // stored formats can differ.
        for (Call c : getCalls(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.DATE + "=? AND " + CallLog.Calls.DURATION + "=?",
                new String[] {String.valueOf(call.getDate()), String.valueOf(call.getDuration())})) {
            String cNumber = c.getNumber() == null ? null : I18n.normalizeMsisdn(c.getNumber());
            if (TextUtils.equals(number, cNumber)) {
                calls.add(c);
            }
        }
        return calls;
    }

    private static List<Call> getCalls(Context context, android.net.Uri uri, String selection, String[] selectionArgs) {
        List<Call> calls = new ArrayList<Call>();
        // Sorting by DATE gives the oldest-first order the callers rely on.
        Cursor cursor = ContentResolverUtil.query(context, uri, PROJECTION, selection, selectionArgs, CallLog.Calls.DATE);

        // A missing cursor is treated as an empty log.
        if (cursor == null) {
            return calls;
        }

        while (cursor.moveToNext()) {
            Call call = new Call();
            call.setId(cursor.getLong(0));
            // an empty number is an unknown or hidden caller
            call.setNumber(TextUtils.isEmpty(cursor.getString(1)) ? null : cursor.getString(1));
            call.setDate(cursor.getLong(2));
            call.setDuration(cursor.getInt(3));
            call.setType(cursor.getInt(4));
            // Only a NEW value of exactly 1 counts as unseen.
            call.setNew(cursor.getInt(5) == 1);
            calls.add(call);
        }
        cursor.close();

        return calls;
    }
}
