/*
 * Stores outgoing message records in the message_outbox table through the shared DatabaseHelper.
 * The status is saved as the ordinal of MessageOutbox.Status, so the order of that enum's
 * constants defines what stored rows mean. getValues and fromCursor convert between objects and
 * rows. insert replaces any existing row with the same id, and getPendingMessages returns the rows
 * still pending or sending.
 */
package com.zenmevia.android.lib.messaging.outbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageOutboxDb {

    private class Columns implements BaseColumns {
        protected static final String REQUEST_ID = "request_id";

        protected static final String STATUS = "status";

        protected static final String ERROR_CODE = "error_code";

        protected static final String ERROR_MESSAGE = "error_message";
    }

    private static final String TABLE_NAME = "message_outbox";

    /**
     * Locale.US keeps the ordinals as ASCII digits in the SQL whatever the device locale. The
     * result has the form "status IN (p, s)" for the PENDING and SENDING ordinals.
     */
    private static final String PENDING_SELECTION = String.format(Locale.US, "%s IN (%d, %d)",
            Columns.STATUS, MessageOutbox.Status.PENDING.ordinal(),
            MessageOutbox.Status.SENDING.ordinal());

    /**
     * Returns every pending or sending row as an object; if none match, it returns an empty list,
     * never null.
     */
    public static List<MessageOutbox> getPendingMessages() {
        List<MessageOutbox> ret = new ArrayList<MessageOutbox>();

        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, PENDING_SELECTION, null, null, null, null);
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();

        return ret;
    }

    /**
     * Returns null when no row has this id.
     */
    public static MessageOutbox get(long messageId) {
        MessageOutbox ret = null;

        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, Columns._ID + "=?", new String[] { String
                .valueOf(messageId) }, null, null, null);
        if (c.moveToNext()) {
            ret = fromCursor(c);
        }
        c.close();

        return ret;
    }

    private static MessageOutbox fromCursor(Cursor c) {
        MessageOutbox ret = null;

        if (c != null) {
            ret = new MessageOutbox();
            ret.setId(c.getLong(c.getColumnIndex(Columns._ID)));
            ret.setRequestId(c.getInt(c.getColumnIndex(Columns.REQUEST_ID)));
            ret.setErrorCode(c.getInt(c.getColumnIndex(Columns.ERROR_CODE)));
            ret.setErrorMessage(c.getString(c.getColumnIndex(Columns.ERROR_MESSAGE)));
            // A stored ordinal outside the enum's range throws on the array index; that is caught
            // and the status falls back to PENDING.
            int statusInt = c.getInt(c.getColumnIndex(Columns.STATUS));
            MessageOutbox.Status status;
            try {
                status = MessageOutbox.Status.values()[statusInt];
            }
            catch (Exception e) {
                status = MessageOutbox.Status.PENDING;
            }
            ret.setStatus(status);
        }

        return ret;
    }

    public static boolean insert(MessageOutbox messageOutbox) {
        if (messageOutbox != null) {
            SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
            ContentValues cv = getValues(messageOutbox);
            long row;
            // insertOrThrow is used so that a clash on the explicit id surfaces as a constraint
            // exception. The code then deletes the old row and inserts again with insert, which
            // returns -1 instead of throwing on failure.
            try {
                row = db.insertOrThrow(TABLE_NAME, null, cv);
            }
            catch (SQLiteConstraintException e) {
                // on duplicate message id, remove old row
                delete(messageOutbox.getId());
                row = db.insert(TABLE_NAME, null, cv);
            }
            catch (SQLException e) {
                row = -1;
            }
            // A failure gives -1, so only a positive row id is copied back to the object.
            if (row > 0) {
                messageOutbox.setId(row);

                return true;
            }
        }

        return false;
    }

    public static boolean update(MessageOutbox messageOutbox) {
        if (messageOutbox != null) {
            SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
            ContentValues cv = getValues(messageOutbox);
            // Matches the row by the object's id and returns false when no row has it.
            int rows = db.update(TABLE_NAME, cv, Columns._ID + "=?", new String[] { String
                    .valueOf(messageOutbox.getId()) });
            if (rows > 0) {
                return true;
            }
        }

        return false;
    }

    private static ContentValues getValues(MessageOutbox messageOutbox) {
        ContentValues cv = new ContentValues();
        cv.put(Columns.REQUEST_ID, messageOutbox.getRequestId());
        // Stores the status ordinal; a null status would throw here.
        cv.put(Columns.STATUS, messageOutbox.getStatus().ordinal());
        cv.put(Columns.ERROR_CODE, messageOutbox.getErrorCode());
        if (messageOutbox.getErrorMessage() == null) {
            cv.putNull(Columns.ERROR_MESSAGE);
        }
        else {
            cv.put(Columns.ERROR_MESSAGE, messageOutbox.getErrorMessage());
        }
        // A negative id leaves _ID out, so the database assigns one and insert copies it back to
        // the object.
        if (messageOutbox.getId() >= 0) {
            cv.put(Columns._ID, messageOutbox.getId());
        }

        return cv;
    }

    public static boolean delete(MessageOutbox messageOutbox) {
        if (messageOutbox != null) {
            return delete(messageOutbox.getId());
        }
        return false;
    }

    /**
     * Returns true only if a row with this id existed and was removed.
     */
    public static boolean delete(long messageId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        int rows = db.delete(TABLE_NAME, Columns._ID + "=?", new String[] { String
                .valueOf(messageId) });
        return rows > 0;
    }
}
