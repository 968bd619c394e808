/*
 * Exposes the message_sync SQLite table as a ContentProvider. It supports row and filtered access
 * by _ID, store message id, server message id, thread id and pending server operation. It also
 * offers two read-only aggregate views that group messages by address or by thread. onCreate gets
 * the shared DatabaseHelper and fills the static UriMatcher and projection map, and every CRUD
 * method dispatches on the match code. Writes notify observers of the affected URI, and query
 * cursors watch their request URI. The nested MessageSync and MessageSyncConversation classes
 * build matching client URIs from the package name and define column names.
 */
package com.zenmevia.android.lib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.api.FeedbackEndpoint;
import com.zenmevia.android.lib.util.DatabaseHelper;

import java.util.HashMap;

public class MessageSyncProvider extends ContentProvider {

    /**
     * Maps each of the 18 table columns to itself for the row-level queries (codes 1 to 6). The
     * aggregate queries do not install it.
     */
    private static HashMap<String, String> projectionMap;
    private static UriMatcher uriMatcher;
    private DatabaseHelper dbHelper;

    private void init() {
        String authority = getContext().getPackageName() + ".provider.MessageSyncProvider";

        // Codes: 1 is the table, 2 is pending, 3 is a row by _ID, 4 is by store_message_id, 5 is
        // by server_message_id, 6 is by thread_id, 7 groups by address and 8 groups by thread.
        // Code 8's "threadId" is a literal segment, not a "#" wildcard, so only that exact word
        // matches it.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "message_sync", 1);
        uriMatcher.addURI(authority, "message_sync/pending", 2);
        uriMatcher.addURI(authority, "message_sync/#", 3);
        uriMatcher.addURI(authority, "message_sync/store_message/#", 4);
        uriMatcher.addURI(authority, "message_sync/server_message/#", 5);
        uriMatcher.addURI(authority, "message_sync/thread/#", 6);
        uriMatcher.addURI(authority, "message_sync/conversation", 7);
        uriMatcher.addURI(authority, "message_sync/conversation/threadId", 8);

        projectionMap = new HashMap<String, String>();
        projectionMap.put(MessageSync._ID, MessageSync._ID);
        projectionMap.put(MessageSync.STORE_MESSAGE_ID, MessageSync.STORE_MESSAGE_ID);
        projectionMap.put(MessageSync.MESSAGE_DATE, MessageSync.MESSAGE_DATE);
        projectionMap.put(MessageSync.DATE_STATUS, MessageSync.DATE_STATUS);
        projectionMap.put(MessageSync.THREAD_ID, MessageSync.THREAD_ID);
        projectionMap.put(MessageSync.SERVER_MESSAGE_ID, MessageSync.SERVER_MESSAGE_ID);
        projectionMap.put(MessageSync.ADDRESS, MessageSync.ADDRESS);
        projectionMap.put(MessageSync.BODY, MessageSync.BODY);
        projectionMap.put(MessageSync.FOLDER, MessageSync.FOLDER);
        projectionMap.put(MessageSync.READ, MessageSync.READ);
        projectionMap.put(MessageSync.LOCKED, MessageSync.LOCKED);
        projectionMap.put(MessageSync.ORIGIN, MessageSync.ORIGIN);
        projectionMap.put(MessageSync.STATUS, MessageSync.STATUS);
        projectionMap.put(MessageSync.MMS_MESSAGE_ID, MessageSync.MMS_MESSAGE_ID);
        projectionMap.put(MessageSync.ATTACHMENT_ID, MessageSync.ATTACHMENT_ID);
        projectionMap.put(MessageSync.STORE_TYPE, MessageSync.STORE_TYPE);
        projectionMap.put(MessageSync.STORE_OPERATION, MessageSync.STORE_OPERATION);
        projectionMap.put(MessageSync.SERVER_OPERATION, MessageSync.SERVER_OPERATION);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String finalSelection = "";
        // Wrapping the caller's selection as " AND (...)" keeps any OR inside it from widening the
        // id filter. For example, message_sync/thread/7 with "read=?" becomes "thread_id=7 AND
        // (read=?)".
        if (selection != null && selection.length() > 0) {
            finalSelection = " AND (" + selection + ")";
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                // The table URI passes the selection through unwrapped, so a null selection
                // removes every row.
                count = db.delete(MessageSync.TABLE_NAME, selection, selectionArgs);
                break;
            case 3:
                count = db.delete(MessageSync.TABLE_NAME, MessageSync._ID + "=" + ContentUris.parseId(uri) + finalSelection, selectionArgs);
                break;
            case 4:
                count = db.delete(MessageSync.TABLE_NAME, MessageSync.STORE_MESSAGE_ID + "=" + ContentUris.parseId(uri) + finalSelection, selectionArgs);
                break;
            case 5:
                count = db.delete(MessageSync.TABLE_NAME, MessageSync.SERVER_MESSAGE_ID + "=" + ContentUris.parseId(uri) + finalSelection, selectionArgs);
                break;
            case 6:
                // A thread URI removes every message with that thread_id, not a single row.
                count = db.delete(MessageSync.TABLE_NAME, MessageSync.THREAD_ID + "=" + ContentUris.parseId(uri) + finalSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return MessageSync.CONTENT_TYPE;
            case 2:
                return MessageSync.CONTENT_TYPE;
            case 3:
                return MessageSync.CONTENT_ITEM_TYPE;
            case 4:
                return MessageSync.CONTENT_ITEM_TYPE;
            case 5:
                return MessageSync.CONTENT_ITEM_TYPE;
            case 6:
                return MessageSync.CONTENT_TYPE;
            case 7:
            case 8:
                return MessageSyncConversation.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                rowId = db.insertOrThrow(MessageSync.TABLE_NAME, MessageSync.STORE_MESSAGE_ID, initialValues);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // After a successful insert, observers of the new row URI (getContentUri()/rowId) are
        // notified, not the request URI.
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(MessageSync.getContentUri(), rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        // Reached only if the insert returns an id of 0 or less. The message includes the values
        // to help diagnosis.
        throw new IllegalArgumentException("Insert failed. rowId: " + rowId + ", values: " + initialValues);
    }

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());
        init();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] selection, String selHow, String[] selArgs, String orderBy) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables(MessageSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                break;
            case 2:
                qb.setTables(MessageSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                // appendWhere concatenates text without adding a separator, so the second call
                // supplies its own " AND ". The clause becomes "server_operation!=-1 AND
                // server_operation!=-2", which also excludes rows with a NULL server_operation.
                qb.appendWhere(MessageSync.SERVER_OPERATION + "!=" + MessageSync.SERVER_OPERATION_NONE);
                qb.appendWhere(" AND " + MessageSync.SERVER_OPERATION + "!=-2");
                break;
            case 3:
                qb.setTables(MessageSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(MessageSync._ID + "=" + ContentUris.parseId(uri));
                break;
            case 4:
                qb.setTables(MessageSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(MessageSync.STORE_MESSAGE_ID + "=" + ContentUris.parseId(uri));
                break;
            case 5:
                qb.setTables(MessageSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(MessageSync.SERVER_MESSAGE_ID + "=" + ContentUris.parseId(uri));
                break;
            case 6:
                qb.setTables(MessageSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(MessageSync.THREAD_ID + "=" + ContentUris.parseId(uri));
                break;
            case 7: {
                // Produces one row per address: the address, the smallest read value in the group
                // and the number of rows. For example, three rows for one address with read values
                // 1, 0 and 1 give read 0 and message_count 3.
                String[] projection = new String[]{
                        MessageSyncConversation.ADDRESS,
                        "MIN(" + MessageSyncConversation.READ + ") AS " + MessageSyncConversation.READ,
                        "COUNT(*) AS " + MessageSyncConversation.MESSAGE_COUNT
                };
                qb.setTables(MessageSync.TABLE_NAME);
                // Only rows with a non-null address and a positive thread_id are grouped. The
                // caller's selHow is ANDed with this by the query builder.
                qb.appendWhere(MessageSyncConversation.ADDRESS + " IS NOT NULL AND " + MessageSyncConversation.THREAD_ID + ">0");
                Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selHow, selArgs, MessageSyncConversation.ADDRESS, null, orderBy);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            }
            case 8: {
                // Produces one row per thread_id, with the smallest read value and the row count,
                // taken over rows whose store_message_id is positive.
                String[] projection = new String[]{
                        MessageSyncConversation.THREAD_ID,
                        "MIN(" + MessageSyncConversation.READ + ") AS " + MessageSyncConversation.READ,
                        "COUNT(*) AS " + MessageSyncConversation.MESSAGE_COUNT
                };
                qb.setTables(MessageSync.TABLE_NAME);
                qb.appendWhere(MessageSyncConversation.STORE_MESSAGE_ID + ">0");
                Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selHow, selArgs, MessageSyncConversation.THREAD_ID, null, orderBy);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            }
            default:
                // Only query reports an unknown URI through FeedbackEndpoint.send before throwing.
                // The other methods just throw.
                FeedbackEndpoint.send("MessageSyncProvider", "Unknown URI " + uri);
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached for codes 1 to 6, which return plain rows with no grouping.
        Cursor c = qb.query(dbHelper.getReadableDatabase(), selection, selHow, selArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String finalWhere = "";
        if (where != null && where.length() > 0) {
            finalWhere = " AND (" + where + ")";
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                // The table URI applies the where clause unwrapped, so a null where clause updates
                // every row.
                count = db.update(MessageSync.TABLE_NAME, values, where, whereArgs);
                break;
            case 3:
                count = db.update(MessageSync.TABLE_NAME, values, MessageSync._ID + "=" + ContentUris.parseId(uri) + finalWhere, whereArgs);
                break;
            case 4:
                count = db.update(MessageSync.TABLE_NAME, values, MessageSync.STORE_MESSAGE_ID + "=" + ContentUris.parseId(uri) + finalWhere, whereArgs);
                break;
            case 5:
                count = db.update(MessageSync.TABLE_NAME, values, MessageSync.SERVER_MESSAGE_ID + "=" + ContentUris.parseId(uri) + finalWhere, whereArgs);
                break;
            case 6:
                count = db.update(MessageSync.TABLE_NAME, values, MessageSync.THREAD_ID + "=" + ContentUris.parseId(uri) + finalWhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Client-side contract for the message_sync table. Its authority string must match init, and
     * the paths from getMessageUri, getServerMessageUri and getThreadUri need an id appended to
     * reach codes 4, 5 and 6.
     */
    public static final class MessageSync implements BaseColumns {

        private static String getBaseUri() {
            String authority = App.getContext().getPackageName() + ".provider.MessageSyncProvider";
            return "content://" + authority + "/" + TABLE_NAME;
        }

        public static Uri getContentUri() {
            return Uri.parse(getBaseUri());
        }

        public static Uri getMessageUri() {
            return Uri.parse(getBaseUri() + "/store_message");
        }

        public static Uri getServerMessageUri() {
            return Uri.parse(getBaseUri() + "/server_message");
        }

        public static Uri getThreadUri() {
            return Uri.parse(getBaseUri() + "/thread");
        }

        public static Uri getPendingUri() {
            return Uri.parse(getBaseUri() + "/pending");
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidsms.messagesync";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.messagesync";

        public static final String TABLE_NAME = "message_sync";
        public static final String STORE_MESSAGE_ID = "store_message_id";
        public static final String MESSAGE_DATE = "message_date";
        public static final String DATE_STATUS = "date_status";
        public static final String THREAD_ID = "thread_id";
        public static final String SERVER_MESSAGE_ID = "server_message_id";
        public static final String ADDRESS = "address";
        public static final String BODY = "body";
        public static final String FOLDER = "folder";
        public static final String READ = "read";
        public static final String LOCKED = "locked";
        public static final String ORIGIN = "origin";
        public static final String STATUS = "status";
        public static final String MMS_MESSAGE_ID = "mms_message_id";
        public static final String ATTACHMENT_ID = "attachment_id";
        public static final String STORE_TYPE = "store_type";
        public static final String STORE_OPERATION = "store_operation";
        public static final String SERVER_OPERATION = "server_operation";

        /**
         * Holds the same 18 columns as the projection map, in a different order, so it passes the
         * map check.
         */
        public static final String[] PROJECTION = {
                MessageSync._ID,
                MessageSync.STORE_MESSAGE_ID,
                MessageSync.MESSAGE_DATE,
                MessageSync.THREAD_ID,
                MessageSync.SERVER_MESSAGE_ID,
                MessageSync.ADDRESS,
                MessageSync.BODY,
                MessageSync.FOLDER,
                MessageSync.READ,
                MessageSync.LOCKED,
                MessageSync.ORIGIN,
                MessageSync.STATUS,
                MessageSync.MMS_MESSAGE_ID,
                MessageSync.ATTACHMENT_ID,
                MessageSync.STORE_TYPE,
                MessageSync.STORE_OPERATION,
                MessageSync.SERVER_OPERATION,
                MessageSync.DATE_STATUS
        };

        /**
         * The server_operation value for rows with nothing to send. The pending URI excludes it.
         */
        public static final int SERVER_OPERATION_NONE = -1;

    }

    /**
     * Contract for the two grouped views. getContentUri matches code 7 as is, and getThreadIdUri
     * gives the literal .../conversation/threadId URI for code 8, with no id appended.
     */
    public static final class MessageSyncConversation implements BaseColumns {

        private static String getBaseUri() {
            String authority = App.getContext().getPackageName() + ".provider.MessageSyncProvider";
            return "content://" + authority + "/message_sync/conversation";
        }

        public static Uri getContentUri() {
            return Uri.parse(getBaseUri());
        }

        public static Uri getThreadIdUri() {
            return Uri.parse(getBaseUri() + "/threadId");
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidsms.messagesyncconversation";

        /**
         * These alias MessageSync columns, so grouped-view column names stay identical to the
         * table's.
         */
        public static final String STORE_MESSAGE_ID = MessageSync.STORE_MESSAGE_ID;
        public static final String THREAD_ID = MessageSync.THREAD_ID;
        public static final String ADDRESS = MessageSync.ADDRESS;
        public static final String READ = MessageSync.READ;
        /**
         * A computed alias produced by COUNT(*) in the grouped queries. It is not a table column.
         */
        public static final String MESSAGE_COUNT = "message_count";
    }
}
