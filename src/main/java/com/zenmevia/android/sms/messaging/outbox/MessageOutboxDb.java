/*
 * Stores outbox entries in the local SQLite table message_outbox through the shared
 * DatabaseHelper, mapping each MessageOutbox to request id, status, error code and error message
 * columns. Status is stored as its enum ordinal. getPendingMessages selects rows whose ordinal is
 * PENDING or SENDING, and fromCursor maps the integer back to the enum. insert keeps an id of zero
 * or more from the object, replaces any row that already has it, and writes the resulting id back.
 * update and delete match rows by _ID.
 */
package com.zenmevia.android.sms.messaging.outbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageOutboxDb
{
    private static final String TABLE_NAME = "message_outbox";
    
    /**
     * With ordinals 0 and 1 this becomes "status IN (0, 1)". Because rows hold ordinals,
     * reordering the Status constants changes the meaning of rows already stored.
     */
    private static final String PENDING_SELECTION = String.format(
            "%s IN (%d, %d)",
            Columns.STATUS,
            MessageOutbox.Status.PENDING.ordinal(),
            MessageOutbox.Status.SENDING.ordinal());
    
    public static List<MessageOutbox> getPendingMessages()
    {
        List<MessageOutbox> ret = new ArrayList<MessageOutbox>();
        
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        
        // A null column list returns all columns. With no ORDER BY, rows come back in whatever
        // order the database yields.
        Cursor c = db.query(TABLE_NAME, null, PENDING_SELECTION, null, null, null, null);
        while (c.moveToNext())
        {
            ret.add(fromCursor(c));
        }
        c.close();
        
        return ret;
    }
    
    public static MessageOutbox get(long id)
    {
        MessageOutbox ret = null;
        
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

        Cursor c = db.query(TABLE_NAME, null, BaseColumns._ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
        if (c.moveToNext())
        {
            ret = fromCursor(c);
        }
        c.close();
        
        return ret;
    }
    
    private static MessageOutbox fromCursor(Cursor cursor)
    {
        MessageOutbox ret = null;
        
        if (cursor != null)
        {
            ret = new MessageOutbox();
            
            ret.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
            ret.setRequestId(cursor.getInt(cursor.getColumnIndex(Columns.REQUEST_ID)));
            ret.setErrorCode(cursor.getInt(cursor.getColumnIndex(Columns.ERROR_CODE)));
            ret.setErrorMessage(cursor.getString(cursor.getColumnIndex(Columns.ERROR_MESSAGE)));
            int statusInt = cursor.getInt(cursor.getColumnIndex(Columns.STATUS));
            MessageOutbox.Status status;
            try
            {
                // An ordinal outside the enum, for example 7 when there are fewer constants,
                // throws and is read as PENDING, so getPendingMessages still selects that entry.
                status = MessageOutbox.Status.values()[statusInt];
            }
            catch (Exception e)
            {
                status = MessageOutbox.Status.PENDING;
            }
            ret.setStatus(status);
        }
        
        return ret;
    }
    
    public static boolean insert(MessageOutbox messageOutbox)
    {
        boolean result = false;
        
        if (messageOutbox != null)
        {
            SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
            
            ContentValues values = getValues(messageOutbox);
            
            long id;
            try
            {
                // insertOrThrow raises SQLiteConstraintException when values already carries an
                // _ID that exists, which getValues adds whenever the id is zero or more.
                id = db.insertOrThrow(TABLE_NAME, null, values);
            }
            catch (SQLiteConstraintException e)
            {
                // a row with this id already exists: replace it
                delete(messageOutbox.getId());
                // Plain insert reports failure by returning -1 instead of throwing, so a second
                // failure still ends in the id check below.
                id = db.insert(TABLE_NAME, null, values);
            }
            catch (SQLException e)
            {
                id = -1;
            }
            // Other failures leave id at -1, so the id check covers that case.
            if (id > 0)
            {
                result = true;
                // Copying the stored id back lets later update and delete calls on this object
                // match the row.
                messageOutbox.setId(id);
            }
        }
        
        return result;
    }
    
    public static boolean update(MessageOutbox messageOutbox)
    {
        boolean result = false;
        
        if (messageOutbox != null)
        {
            SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
            
            ContentValues values = getValues(messageOutbox);
            
            // values also carries _ID with the same id, so the matched row keeps its key. Returns
            // false when no row has that id.
            result = db.update(TABLE_NAME, values, BaseColumns._ID + "=?", new String[] {String.valueOf(messageOutbox.getId())}) > 0; 
        }
        
        return result;
    }
    
    private static ContentValues getValues(MessageOutbox messageOutbox)
    {
        ContentValues values = new ContentValues();
        
        values.put(Columns.REQUEST_ID, messageOutbox.getRequestId());
        // Status must be non-null here, because ordinal() is called on it directly.
        values.put(Columns.STATUS, messageOutbox.getStatus().ordinal());
        values.put(Columns.ERROR_CODE, messageOutbox.getErrorCode());
        if (messageOutbox.getErrorMessage() == null)
        {
            values.putNull(Columns.ERROR_MESSAGE);
        }
        else
        {
            values.put(Columns.ERROR_MESSAGE, messageOutbox.getErrorMessage());
        }
        
        // Zero counts as a real id and is written. A negative id leaves _ID out, so SQLite assigns
        // a new one, for example -1 yields the next free row id.
        if (messageOutbox.getId() >= 0)
        {
            values.put(BaseColumns._ID, messageOutbox.getId());
        }
        
        return values;
    }
    
    public static boolean delete(MessageOutbox messageOutbox)
    {
        if (messageOutbox == null)
        {
            return false;
        }
        
        return delete(messageOutbox.getId());
    }
    
    /**
     * Returns true only when a row was removed; a missing id returns false.
     */
    public static boolean delete(long messageId)
    {
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        return db.delete(TABLE_NAME, BaseColumns._ID + "=?", new String[] {String.valueOf(messageId)}) > 0;
    }
    
    /**
     * Column names for message_outbox; _ID comes from BaseColumns.
     */
    private class Columns implements BaseColumns
    {
        protected static final String REQUEST_ID = "request_id";
        protected static final String STATUS = "status";
        protected static final String ERROR_CODE = "error_code";
        protected static final String ERROR_MESSAGE = "error_message";
    }
}
