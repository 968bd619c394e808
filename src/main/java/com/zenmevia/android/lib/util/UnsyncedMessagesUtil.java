/*
 * Keeps a local table of messages so that a message deleted before a sync can be recognised later.
 * addUnsyncedMessage stores a message's ids, date, normalized address and body. setMessageDeleted
 * and setThreadDeleted mark matching rows deleted and clear their ids. isUnsyncedDelete then looks
 * for a deleted row by address, body and a date window, and clearUnsyncedMessages empties the
 * table. Every method uses the writable database from the DatabaseHelper singleton. Insert and
 * update failures are logged and swallowed, while errors from the query or the clear reach the
 * caller.
 */
package com.zenmevia.android.lib.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;

import org.apache.log4j.Logger;

/**
 * Helper class for keeping track of unsynced messages.
 */
public class UnsyncedMessagesUtil {

    /**
     * Read from a boolean resource when the class is first loaded, so the application context must
     * already be available at that point.
     */
    public static final boolean CHECK_UNSYNCED_DELETES = 
        App.getContext().getResources().getBoolean(R.bool.check_unsynced_deletes);

    private static final Logger logger = Logger.getLogger(UnsyncedMessagesUtil.class);

    private static final String TABLE_NAME = "unsynced_messages";

    /**
     * Extends BaseColumns to gain _ID alongside the table's own column names.
     */
    private class Columns implements BaseColumns {
        protected static final String MESSAGE_ID = "message_id";
        protected static final String THREAD_ID = "thread_id";
        protected static final String DATE = "date";
        protected static final String MSISDN = "msisdn";
        protected static final String BODY = "body";
        protected static final String DELETED = "deleted";
    }

    /**
     * Add a new unsynced message.
     * 
     * @param message
     */
    public static void addUnsyncedMessage(SmsMmsMessage message) {
        if (logger.isDebugEnabled()) {
            logger.debug("adding unsynced message");
        }

        // A message without an address is not stored, since isUnsyncedDelete matches on the
        // normalized address.
        if (message != null && message.getAddress() != null) {
            // add new message
            ContentValues values = new ContentValues(5);
            values.put(Columns.MESSAGE_ID, message.getId());
            values.put(Columns.THREAD_ID, message.getThreadId());
            values.put(Columns.DATE, message.getDate());
            // Normalized with the same call used in isUnsyncedDelete, so both sides of the MSISDN
            // comparison have the same form.
            values.put(Columns.MSISDN, I18n.normalizeMsisdn(message.getAddress()));
            values.put(Columns.BODY, message.getBody());

            SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

            try {
                db.insert(TABLE_NAME, null, values);
            } catch (Exception e) {
                logger.warn("failed to insert unsynced message", e);
            }

        } else if (logger.isDebugEnabled()) {
            logger.debug("message or address is null");
        }
    }

    /**
     * Set a message deleted.
     * 
     * @param messageId
     */
    public static void setMessageDeleted(long messageId) {
        if (logger.isDebugEnabled()) {
            logger.debug("set message deleted: " + messageId);
        }

        // set message deleted
        ContentValues values = new ContentValues(3);
        // Clearing both ids means the marked row can no longer be found by id, so a second call
        // with the same id updates nothing. Later matching uses only address, body and date.
        values.putNull(Columns.MESSAGE_ID);
        values.putNull(Columns.THREAD_ID);
        values.put(Columns.DELETED, 1);

        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

        try {
            db.update(TABLE_NAME, values, Columns.MESSAGE_ID + "=?", new String[] { String
                    .valueOf(messageId) });
        } catch (Exception e) {
            logger.warn("failed to set message deleted", e);
        }
    }

    /**
     * Set a thread deleted.
     * 
     * @param threadId
     */
    public static void setThreadDeleted(long threadId) {
        if (logger.isDebugEnabled()) {
            logger.debug("set thread deleted: " + threadId);
        }

        // set thread deleted
        ContentValues values = new ContentValues(3);
        // Marks every row of the thread in one update and, as in setMessageDeleted, clears both
        // ids.
        values.putNull(Columns.MESSAGE_ID);
        values.putNull(Columns.THREAD_ID);
        values.put(Columns.DELETED, 1);

        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

        try {
            db.update(TABLE_NAME, values, Columns.THREAD_ID + "=?", new String[] { String
                    .valueOf(threadId) });
        } catch (Exception e) {
            logger.warn("failed to set thread deleted", e);
        }
    }

    /**
     * Check if this message has been deleted before being synced.
     * 
     * @param message
     * @param dateOffset
     */
    public static boolean isUnsyncedDelete(SmsMmsMessage message, int dateOffset) {
        if (logger.isDebugEnabled()) {
            logger.debug("check for unsynced delete");
        }

        boolean ret = false;

        if (message != null && message.getAddress() != null) {
            // check for unsynced delete
            String minDateString = String.valueOf(message.getDate() - dateOffset);
            String maxDateString = String.valueOf(message.getDate() + dateOffset);
            String[] selectionArgs = new String[] { I18n.normalizeMsisdn(message.getAddress()),
                    message.getBody(), minDateString, maxDateString };

            SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

            // round(?) turns each bound string into a number, so the date column compares
            // numerically. Only rows with deleted=1 count, so messages added but never marked
            // deleted do not match.
            Cursor cursor = db.query(TABLE_NAME, new String[] { Columns._ID }, Columns.MSISDN
                    + "=? AND " + Columns.BODY + "=? AND " + Columns.DATE + ">=round(?) AND "
                    + Columns.DATE + "<round(?) AND " + Columns.DELETED + "=1", selectionArgs, null,
                    null, null);

            // Any matching row makes the result true, and the cursor is closed right after
            // counting.
            ret = (cursor != null && cursor.getCount() > 0);

            if (cursor != null) {
                cursor.close();
            }

            if (logger.isDebugEnabled()) {
                logger.debug(ret ? "unsynced delete exists" : "no unsynced delete");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("message or address is null");
            }
        }

        return ret;
    }

    /**
     * Clear the unsynced messages table.
     */
    public static void clearUnsyncedMessages() {
        if (logger.isDebugEnabled()) {
            logger.debug("clearing unsynced messages table");
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        // A null where clause deletes every row, whether marked deleted or not.
        db.delete(TABLE_NAME, null, null);
    }
}
