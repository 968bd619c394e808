/*
 * Keeps daily counts of four message kinds in the sms_usage table, one row per day keyed by that
 * day's local-midnight timestamp. A static sorted cache mirrors the rows. insert adds to today's
 * counts and creates the row if needed, update overwrites a row's counts, and delete removes one
 * day. The cache changes only after the database reports an affected or inserted row. Because the
 * cache is sorted by timestamp, the oldest day is always its first key, which the 62-day trimming
 * relies on.
 */
package com.zenmevia.android.lib.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmevia.android.lib.App;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

public class SmsUsageUtil {

    /**
     * Null until load() first runs. After that, each write method keeps it in step with the table.
     */
    private static TreeMap<Long, SmsUsageItem> smsUsageCache = null;

    /**
     * Deletes by exact timestamp match and drops the cache entry only if a row was actually
     * deleted.
     */
    public static void delete(long timestamp) {
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        if (db.delete("sms_usage", "timestamp = ?",
                new String[]{String.valueOf(timestamp)}) > 0) {
            if (smsUsageCache != null) {
                smsUsageCache.remove(timestamp);
            }
        }
    }

    /**
     * The type picks the counter: 0 sms, 1 remote, 2 mms, 3 remote_mms. Any other type adds zero.
     * For example, type 2 with value 3, when today's row holds sms=5 and mms=1, updates the row to
     * sms=5 and mms=4.
     */
    public static void insert(int type, int value) {
        // get start of the current day
        Calendar calender = Calendar.getInstance();
        // Builds a new calendar from year, month and day only, so the hours, minutes, seconds and
        // milliseconds are all zero. Every key is therefore an exact local midnight.
        Calendar today = new GregorianCalendar(calender.get(Calendar.YEAR), calender.get(Calendar.MONTH),
                calender.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long timestamp = today.getTimeInMillis();

        // find today's usage item
        long smsUsageId = 0;
        int currentSms = 0;
        int currentRemote = 0;
        int currentMms = 0;
        int currentRemoteMms = 0;
        for (Map.Entry<Long, SmsUsageItem> entry : load().entrySet()) {
            // Matches with isSameDay rather than equality. The scan runs in ascending key order
            // and stops at the first match.
            if (DateUtil.isSameDay(entry.getKey(), timestamp)) {
                smsUsageId = entry.getKey();
                currentSms = entry.getValue().getSms();
                currentRemote = entry.getValue().getRemote();
                currentMms = entry.getValue().getMms();
                currentRemoteMms = entry.getValue().getRemoteMms();
                break;
            }
        }

        int sms = 0;
        int remote = 0;
        int mms = 0;
        int remoteMms = 0;
        switch (type) {
            case 0: {
                sms = value;
                break;
            }
            case 1: {
                remote = value;
                break;
            }
            case 2: {
                mms = value;
                break;
            }
            case 3: {
                remoteMms = value;
                break;
            }
        }

        // A key of 0 means no row was found for today. This works because today's midnight key is
        // positive.
        if (smsUsageId > 0) {
            update(smsUsageId, currentSms + sms, currentRemote + remote, currentMms + mms, currentRemoteMms + remoteMms);
        }
        else {
            // Any exception while creating today's row is caught and ignored, so the call then
            // records nothing.
            try {
                SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("timestamp", timestamp);
                values.put("sms", sms);
                values.put("remote", remote);
                values.put("mms", mms);
                values.put("remote_mms", remoteMms);

                // SQLiteDatabase.insert returns the new row id, or -1 on failure.
                long id = db.insert("sms_usage", null, values);
                if (id > 0) {
                    if (smsUsageCache != null) {
                        smsUsageCache.put(timestamp, new SmsUsageItem(sms, remote, mms, remoteMms));
                    }

                    // clean-up
                    if (smsUsageCache.size() > 62) {
                        // Removes the oldest day once the cache holds more than 62 days. Each
                        // insert removes at most one day.
                        delete(smsUsageCache.firstKey());
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Queries the table only on the first call and returns the same live map afterwards. Changing
     * the returned map therefore changes the cache.
     */
    public static TreeMap<Long, SmsUsageItem> load() {
        if (smsUsageCache == null) {
            SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
            Cursor cursor = db.query("sms_usage", null, null, null, null, null,
                    null);
            smsUsageCache = new TreeMap<Long, SmsUsageItem>();
            while (cursor.moveToNext()) {
                smsUsageCache.put(cursor.getLong(cursor.getColumnIndex("timestamp")), new SmsUsageItem(cursor
                        .getInt(cursor.getColumnIndex("sms")), cursor.getInt(cursor.getColumnIndex("remote")),
                        cursor.getInt(cursor.getColumnIndex("mms")), cursor.getInt(cursor
                                .getColumnIndex("remote_mms"))));
            }
            cursor.close();
        }
        return smsUsageCache;
    }

    /**
     * Overwrites all four counts rather than adding to them. If the cache was not loaded yet,
     * load() reads the table, which already holds the new values.
     */
    public static void update(final long timestamp, int sms, int remote, int mms, int remoteMms) {

        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("sms", sms);
        values.put("remote", remote);
        values.put("mms", mms);
        values.put("remote_mms", remoteMms);

        if (db.update("sms_usage", values, "timestamp = ?",
                new String[]{String.valueOf(timestamp)}) > 0) {
            if (smsUsageCache == null) {
                load();
            }
            smsUsageCache.put(timestamp, new SmsUsageItem(sms, remote, mms, remoteMms));
        }
    }

    /**
     * One day's four counters, fixed when the item is created.
     */
    public static class SmsUsageItem {

        private int sms;
        private int remote;
        private int mms;
        private int remoteMms;

        public SmsUsageItem(int sms, int remote, int mms, int remoteMms) {
            this.sms = sms;
            this.remote = remote;
            this.mms = mms;
            this.remoteMms = remoteMms;
        }

        public int getMms() {
            return mms;
        }

        public int getRemote() {
            return remote;
        }

        public int getRemoteMms() {
            return remoteMms;
        }

        public int getSms() {
            return sms;
        }
    }
}
