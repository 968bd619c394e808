/*
 * Keeps a local queue of phone calls in the "call_sync" table, linking each row to a call log
 * entry (call_id) and to a server-side id (server_call_id), with a pending operation that says
 * what is still to be sent. Rows are created by insertCall, insertRingingCall and
 * insertOutgoingCall. The list queries read them back through getCalls, which runs checkValid on
 * each row, so reading can delete stale rows or turn them into DELETE operations. After a server
 * exchange, setCallSynced stores the server id; when that update fails, it first deletes or
 * requeues the other row holding that id. Every method is static and reaches the database through
 * DatabaseHelper.getInstance.
 */
package com.zenmevia.android.lib.calls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.calls.CallSyncEntry.Operation;
import com.zenmevia.android.lib.calls.CallSyncEntry.Status;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CallSyncDb {
    
    private static final Logger logger = Logger.getLogger(CallSyncDb.class);
    
    /**
     * Returns false only for a null entry or for a stale row that was deleted; otherwise it
     * returns true, even when it has just marked the row DELETE. A row is checked only when it has
     * a local call id, or when ignoreDeleted is set and its status is COMPLETE.
     */
    public static boolean checkValid(Context context, CallSyncEntry callSyncEntry, boolean ignoreDeleted) {
        if(callSyncEntry == null) {
            return false;
        }
        
        long callId = callSyncEntry.getCallId();
        
        // When ignoreDeleted is set and a COMPLETE row has no call id, call stays null below, so
        // that row always counts as stale.
        if(callId > 0 || (ignoreDeleted && callSyncEntry.getStatus() == Status.COMPLETE)) {
            
            Call call = null;
            
            if(callId > 0) {
                call = CallDb.getCall(context, callId);
            }
            
            String callNumber = null;
            
            if(call != null) {
                callNumber = call.getNumber();
            }
            
            if(callNumber != null) {
                // insertCall stores normalized numbers, so the live number is normalized the same
                // way before it is compared with the stored address.
                callNumber = I18n.normalizeMsisdn(callNumber);
            }
            
            // The row is stale when the call log entry is gone, or its date differs by any amount,
            // or its number differs; TextUtils.equals treats two nulls as equal, so a call with no
            // number still matches an address read back as null from "-2".
            if(call == null 
                    || call.getDate() != callSyncEntry.getDate() 
                    || !TextUtils.equals(callNumber, callSyncEntry.getAddress())) {
                
                if(logger.isDebugEnabled()) {
                    logger.debug("server call id no longer valid: " + callSyncEntry.getServerCallId());
                }
                
                // A server id of 0 means the server never received this call, so the row is simply
                // removed and false tells getCalls to drop it. Otherwise the row stays as a DELETE
                // so the removal can be synced, and the in-memory entry is switched to DELETE so
                // the caller sees it.
                if(callSyncEntry.getServerCallId() == 0) {
                    delete(context, callSyncEntry.getId());
                    return false;
                }
                else {
                    setDeleted(context, callSyncEntry.getId());
                    callSyncEntry.setOperation(Operation.DELETE);
                }
            }
        }
        
        return true;
    }

    /**
     * Removes every row of the sync queue at once, with no validation.
     */
    public static void clearTable(Context context) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        dbh.getWritableDatabase().delete("call_sync", null, null);
    }

    /**
     * Returns true when a row with this local _id was removed, false when none matched.
     */
    public static boolean delete(Context context, long syncId) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        String[] whereArgs = new String[] {String.valueOf(syncId)};
        
        return dbh.getWritableDatabase().delete("call_sync", 
                "_id=?", 
                whereArgs) > 0;
    }

    /**
     * Loads all rows ordered by date and closes the cursor before validating, so the deletes and
     * updates made by checkValid happen after reading is done. Passing ignoreDeleted as true also
     * removes or marks COMPLETE rows that have no call id; rows with no call id and any other
     * status are left alone.
     */
    public static void deleteInvalidEntries(Context context) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        
        List<CallSyncEntry> calls = new ArrayList<CallSyncEntry>();
        Cursor cursor = dbh.getReadableDatabase().query("call_sync", 
                null, 
                null, null, 
                null, 
                null, 
                "date");
        
        while(cursor.moveToNext()) {
            CallSyncEntry call = CallSyncDb.getCallFromCursor(cursor);
            calls.add(call);
        }
        cursor.close();
        
        for(CallSyncEntry call: calls) {
            checkValid(context, call, true);
        }
    }

    /**
     * Removes the rows carrying this server id; used by setCallSynced to drop a conflicting row.
     */
    public static boolean deleteServerCall(Context context, long serverCallId) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        String[] whereArgs = new String[] {String.valueOf(serverCallId)};
        
        return dbh.getWritableDatabase().delete("call_sync", 
                "server_call_id=?", 
                whereArgs) > 0;
    }

    /**
     * Returns the first row linked to this call log id, or null when none exists; unlike the list
     * queries it skips checkValid.
     */
    public static CallSyncEntry getCall(Context context, long callId) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        String[] selectionArgs = new String[] {String.valueOf(callId)};
        Cursor cursor = dbh.getReadableDatabase().query("call_sync", 
                null, 
                "call_id=?", 
                selectionArgs, 
                null, 
                null, 
                null);
        
        CallSyncEntry call = null;
        
        if(cursor.moveToNext()) {
            call = getCallFromCursor(cursor);
        }
        
        cursor.close();
        
        return call;
    }

    /**
     * Maps the current cursor row into a new entry without moving the cursor; a null cursor yields
     * null. The boolean columns are true only when they hold exactly 1.
     */
    private static CallSyncEntry getCallFromCursor(Cursor cursor) {
        CallSyncEntry call = null;
        
        if(cursor != null) {
            call = new CallSyncEntry();
            
            call.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            call.setCallId(cursor.getLong(cursor.getColumnIndexOrThrow("call_id")));
            call.setServerCallId(cursor.getInt(cursor.getColumnIndexOrThrow("server_call_id")));
            call.setOperation(cursor.getInt(cursor.getColumnIndexOrThrow("operation")));
            call.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
            call.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1);
            call.setIncoming(cursor.getInt(cursor.getColumnIndexOrThrow("incoming")) == 1);
            call.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
            call.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
            
            String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            
            // "-2" marks an unknown number
            call.setAddress(!"-2".equals(address) ? address : null);
        }
        
        return call;
    }
    
    /**
     * Same query with no row limit.
     */
    private static List<CallSyncEntry> getCalls(Context context, String selection, String[] selectionArgs) {
        return getCalls(context, selection, selectionArgs, null);
    }

    /**
     * Returns rows whose operation still needs sending, meaning anything except NONE and IGNORE,
     * oldest first. The limit applies in SQL before checkValid filters, so fewer than limit
     * entries can come back.
     */
    public static List<CallSyncEntry> getCallsToSync(Context context, int limit) {
        return getCalls(context, "operation NOT IN (?, ?)", new String[] {String.valueOf(Operation.NONE.id), String.valueOf(Operation.IGNORE.id)}, limit);
    }
    
    /**
     * Returns rows not yet linked to a call log entry, not DELETE or IGNORE, and newer than the
     * threshold; for example, thresholdSeconds 60 gives a cutoff of the current time minus 60000
     * ms.
     */
    public static List<CallSyncEntry> getIncompleteCalls(Context context, long thresholdSeconds) {
        return getCalls(context, 
                "call_id IS NULL AND operation NOT IN (?, ?) AND date>?",
                new String[] {String.valueOf(Operation.DELETE.id), String.valueOf(Operation.IGNORE.id), String.valueOf(System.currentTimeMillis() - thresholdSeconds*1000)});
    }

    /**
     * Returns the rows still in RINGING status, oldest first, after checkValid.
     */
    public static List<CallSyncEntry> getRingingCalls(Context context) {
        return getCalls(context, "status=?", new String[] {String.valueOf(Status.RINGING.id)});
    }

    /**
     * Returns the first row holding this server id, or null; no validation is applied.
     */
    public static CallSyncEntry getServerCall(Context context, int serverCallId) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);

        String[] selectionArgs = new String[] {String.valueOf(serverCallId)};
        Cursor cursor = dbh.getReadableDatabase().query("call_sync", 
                null, 
                "server_call_id=?", 
                selectionArgs, 
                null, 
                null, 
                null);
        
        CallSyncEntry call = null;
        
        if(cursor.moveToNext()) {
            call = getCallFromCursor(cursor);
        }
        
        cursor.close();
        
        return call;
    }

    /**
     * Returns rows marked unread that are linked to a call log entry and are not DELETE or IGNORE.
     */
    public static List<CallSyncEntry> getUnreadCalls(Context context) {
        return getCalls(context, 
                "read=0 AND call_id IS NOT NULL AND operation NOT IN (?, ?)", 
                new String[] {String.valueOf(Operation.DELETE.id), String.valueOf(Operation.IGNORE.id)});
    }

    /**
     * Builds a row from a call log entry. Only a missed call that is still new is stored unread,
     * and any type other than outgoing is stored as incoming. Status is MISSED for missed calls
     * and COMPLETE for all others.
     */
    public static boolean insertCall(Context context, Call call, int serverCallId, Operation operation) {
        boolean isMissed = call.getType() == android.provider.CallLog.Calls.MISSED_TYPE;
        
        String number = call.getNumber();
        
        // A missing number is stored as "-2", which getCallFromCursor turns back into null.
        if(number == null) {
            number = "-2";
        }
        else {
            number = I18n.normalizeMsisdn(number);
        }
        
        ContentValues values = new ContentValues(9);
        values.put("date", call.getDate());
        values.put("address", number);
        values.put("read", isMissed && call.isNew() ? 0 : 1);
        values.put("incoming", call.getType() != android.provider.CallLog.Calls.OUTGOING_TYPE ? 1 : 0);
        values.put("duration", call.getDuration());
        values.put("status", (isMissed ? Status.MISSED : Status.COMPLETE).id);
        values.put("operation", operation.id);
        
        // Ids of 0 or less are stored as NULL, so queries using "call_id IS NULL" and
        // "server_call_id=?" do not match a placeholder value.
        if(call.getId() > 0) {
            values.put("call_id", call.getId());
        }
        else {
            values.putNull("call_id");
        }
        
        if(serverCallId > 0) {
            values.put("server_call_id", serverCallId);
        }
        else {
            values.putNull("server_call_id");
        }
        
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        
        // insertOrThrow raises the constraint error instead of returning -1; such an error is
        // logged as an existing call and reported as success, so callers treat the call as
        // recorded.
        try {
            return db.insertOrThrow("call_sync", null, values) > 0;
        }
        catch(SQLiteConstraintException e) {
            logger.info("call already exists - skip insert");
            return true;
        }
    }
    
    /**
     * Queues an outgoing call at the current time as ACTIVE with an INSERT operation and no call
     * id or server id; the number is stored as passed in. The new row id is returned, or -1 when
     * the insert fails.
     */
    public static long insertOutgoingCall(Context context, String number) {
        ContentValues values = new ContentValues(6);
        values.put("date", System.currentTimeMillis());
        values.put("address", number);
        values.put("read", 1);
        values.put("incoming", false);
        values.put("status", Status.ACTIVE.id);
        values.put("operation", Operation.INSERT.id);
        
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        
        return db.insert("call_sync", null, values);
    }
    
    /**
     * Queues an incoming ringing call at the current time as unread, RINGING and INSERT, storing a
     * null number as "-2". It returns true when the insert yields a positive row id.
     */
    public static boolean insertRingingCall(Context context, String number) {
        if(number == null) {
            number = "-2";
        }
        
        ContentValues values = new ContentValues(6);
        values.put("date", System.currentTimeMillis());
        values.put("address", number);
        values.put("read", 0);
        values.put("incoming", true);
        values.put("status", Status.RINGING.id);
        values.put("operation", Operation.INSERT.id);
        
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        
        return db.insert("call_sync", null, values) > 0;
    }

    /**
     * Marks the row holding this server id as IGNORE and clears its server id. getCallsToSync then
     * skips it, and the id becomes free for another row.
     */
    public static boolean setCallIgnored(Context context, int serverCallId) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        String[] whereArgs = new String[] {String.valueOf(serverCallId)};
        ContentValues values = new ContentValues(2);
        values.put("operation", Operation.IGNORE.id);
        values.putNull("server_call_id");
        
        return db.update("call_sync", 
                values, 
                "server_call_id=?", 
                whereArgs) > 0;
    }
    
    /**
     * Clears the server id of the row holding it and queues that row as INSERT, so it is sent
     * again as a new call; setCallSynced uses this to free an id that another row holds.
     */
    public static boolean setCallInserted(Context context, int serverCallId) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        String[] whereArgs = new String[] {String.valueOf(serverCallId)};
        ContentValues values = new ContentValues(2);
        values.put("operation", Operation.INSERT.id);
        values.putNull("server_call_id");
        
        return db.update("call_sync", 
                values, 
                "server_call_id=?", 
                whereArgs) > 0;
    }

    /**
     * Stores serverCallId on row syncId and sets its operation to UPDATE when check is true, or
     * NONE otherwise. It returns true only when the row was finally updated.
     */
    public static boolean setCallSynced(Context context, long syncId, int serverCallId, boolean check) {
        String[] whereArgs = new String[] {String.valueOf(syncId)};
        Operation operation = check ? Operation.UPDATE : Operation.NONE;
        
        ContentValues values = new ContentValues(2);
        values.put("operation", operation.id);
        values.put("server_call_id", serverCallId);
        
        if(logger.isDebugEnabled()) {
            logger.debug("set call synced: " + syncId);
        }
        
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        int numRows;
        
        try {
            // Any exception from this first update is handled as another row already holding
            // serverCallId.
            numRows = db.update("call_sync", values, "_id=?", whereArgs);
        }
        catch(Exception e) {
            numRows = 0;
            
            /* server side call id already exists - update entries */
            CallSyncEntry nextCall = getServerCall(context, serverCallId);
            
            // When no other row holds the id, numRows stays 0 and the method returns false without
            // retrying.
            if(nextCall != null) {
                logger.warn(String.format("conflicting sync entry with server call id %d exists: %d (%s)", serverCallId, nextCall.getId(), nextCall.getOperation()));
                
                // The other row is dropped when it is already marked DELETE or no longer matches a
                // call; otherwise it gives up the id and is queued for insert again. checkValid
                // marks a changed or missing call DELETE and still answers true, so the operation is
                // read again after it.
                if(nextCall.getOperation() == Operation.DELETE
                        || !checkValid(context, nextCall, false)
                        || nextCall.getOperation() == Operation.DELETE) {
                    deleteServerCall(context, serverCallId);
                }
                else {
                    setCallInserted(context, serverCallId);
                }
                
                // Retries once after the other row has been removed or has given up the id; a
                // second failure is only logged, and false is returned.
                try {
                    numRows = db.update("call_sync", values, "_id=?", whereArgs);
                }
                catch(Exception e2) {
                    logger.warn("failed to set server call id");
                }
            }
        }
        
        return numRows > 0;
    }

    /**
     * Unlinks the row from its call log entry and marks it DELETE; the server id is kept so the
     * deletion can be sent for that id.
     */
    public static boolean setDeleted(Context context, long syncId) {
        ContentValues values = new ContentValues(2);
        values.putNull("call_id");
        values.put("operation", Operation.DELETE.id);

        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        String[] whereArgs = new String[] {String.valueOf(syncId)};
        
        return dbh.getWritableDatabase().update("call_sync", 
                values, 
                "_id=?", 
                whereArgs) > 0;
    }

    /**
     * Writes the entry's ids, operation, date, read flag, duration and status back to its row;
     * address and incoming are not written. Ids of 0 or less become NULL. On success the row id is
     * passed to the call manager through addUpdatedCall.
     */
    public static boolean updateEntry(Context context, CallSyncEntry call) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        String[] whereArgs = new String[] {String.valueOf(call.getId())};
        
        ContentValues values = new ContentValues(7);
        
        if(call.getCallId() > 0) {
            values.put("call_id", call.getCallId());
        }
        else {
            values.putNull("call_id");
        }
        
        if(call.getServerCallId() > 0) {
            values.put("server_call_id", call.getServerCallId());
        }
        else {
            values.putNull("server_call_id");
        }
        
        values.put("operation", call.getOperation().id);
        values.put("date", call.getDate());
        values.put("read", call.isRead() ? 1 : 0);
        values.put("duration", call.getDuration());
        values.put("status", call.getStatus().id);
        
        if(dbh.getWritableDatabase().update("call_sync", 
                values, 
                "_id=?", 
                whereArgs) > 0) {
            App.getCallManager().addUpdatedCall(call.getId());
            return true;
        }

        return false;
    }
    
    /**
     * Runs the query oldest first, with the optional limit passed to SQLite as a string.
     * checkValid may delete or update rows of the same table while this cursor is still open.
     */
    private static List<CallSyncEntry> getCalls(Context context, String selection, String[] selectionArgs, Integer limit) {
        List<CallSyncEntry> calls = new ArrayList<CallSyncEntry>();
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        Cursor cursor = dbh.getReadableDatabase().query("call_sync", 
                null, 
                selection, 
                selectionArgs, 
                null, 
                null, 
                "date",
                null == limit ? null : limit.toString());
        
        while(cursor.moveToNext()) {
            CallSyncEntry call = getCallFromCursor(cursor);
            
            // Rows that checkValid deleted are left out; rows it just marked DELETE are still
            // returned, carrying the DELETE operation.
            if(checkValid(context, call, false)) {
                calls.add(call);
            }
        }
        
        cursor.close();
        
        return calls;
    }
}
