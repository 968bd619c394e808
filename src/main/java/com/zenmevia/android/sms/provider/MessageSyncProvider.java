/*
 * Exposes the message_sync table as a content provider. An incoming URI is matched to one of six
 * codes, and each code picks a row filter: all rows, pending rows, one _ID, a message_id, a
 * server_message_id, or a thread_id. query builds that filter with SQLiteQueryBuilder and allows
 * only the columns in projectionMap. update and delete put the id condition in front of any caller
 * selection, and pending URIs are rejected by both. insert accepts only the table URI and throws
 * with the rowId and values when the insert fails. Writes notify observers of the URI that was
 * used, and query cursors listen on their own URI.
 */
package com.zenmevia.android.sms.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmevia.android.sms.util.DatabaseHelper;

import java.util.HashMap;

public class MessageSyncProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.zenmevia.android.sms.provider.MessageSyncProvider";

    private static final String TABLE_NAME = "message_sync";
    /**
     * Built in the static block. URIs that match no pattern get NO_MATCH, and each method throws
     * IllegalArgumentException for that code.
     */
    private static final UriMatcher uriMatcher;
    private static final int MESSAGE_SYNC_ALL = 1;
    private static final int MESSAGE_SYNC_PENDING = 2;
    private static final int MESSAGE_SYNC_ID = 3;
    private static final int MESSAGE_SYNC_MSG_ID = 4;
    private static final int MESSAGE_SYNC_SERVER_MSG_ID = 5;
    private static final int MESSAGE_SYNC_THREAD_ID = 6;
    /**
     * Maps each public column name to itself. A projection may name only these columns, and a null
     * projection returns all seven.
     */
    private static HashMap<String, String> projectionMap;

    private DatabaseHelper dbHelper;

    /**
     * Contract for callers: the URIs, MIME types and column names of message_sync. The message,
     * server_message and thread URIs take a numeric id appended to them, so CONTENT_URI_THREAD
     * plus /9 selects every row with thread_id 9.
     */
    public static final class MessageSync implements BaseColumns
    {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final Uri CONTENT_URI_MSG = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/message");
        public static final Uri CONTENT_URI_SERVER_MSG = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/server_message");
        public static final Uri CONTENT_URI_THREAD = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/thread");
        public static final Uri CONTENT_URI_PENDING = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/pending");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidsms.messagesync";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.messagesync";

        public static final String MESSAGE_ID = "message_id";
        public static final String MESSAGE_DATE = "message_date";
        public static final String THREAD_ID = "thread_id";
        public static final String SERVER_MESSAGE_ID = "server_message_id";
        public static final String ORIGIN = "origin";
        public static final String OPERATION = "operation";
        /**
         * Lists the same seven columns that are registered in projectionMap; the two lists must
         * change together.
         */
        public static final String[] PROJECTION = new String[] {
                MessageSync._ID,
                MessageSync.MESSAGE_ID,
                MessageSync.MESSAGE_DATE,
                MessageSync.THREAD_ID,
                MessageSync.SERVER_MESSAGE_ID,
                MessageSync.ORIGIN,
                MessageSync.OPERATION
        };
    }

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME, MESSAGE_SYNC_ALL);
        // '#' matches only digits, so 'pending' is never read as an id, whatever order the
        // patterns are added in.
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/pending", MESSAGE_SYNC_PENDING);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", MESSAGE_SYNC_ID);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/message/#", MESSAGE_SYNC_MSG_ID);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/server_message/#", MESSAGE_SYNC_SERVER_MSG_ID);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/thread/#", MESSAGE_SYNC_THREAD_ID);

        projectionMap = new HashMap<String, String>();
        projectionMap.put(MessageSync._ID, MessageSync._ID);
        projectionMap.put(MessageSync.MESSAGE_ID, MessageSync.MESSAGE_ID);
        projectionMap.put(MessageSync.MESSAGE_DATE, MessageSync.MESSAGE_DATE);
        projectionMap.put(MessageSync.THREAD_ID, MessageSync.THREAD_ID);
        projectionMap.put(MessageSync.SERVER_MESSAGE_ID, MessageSync.SERVER_MESSAGE_ID);
        projectionMap.put(MessageSync.ORIGIN, MessageSync.ORIGIN);
        projectionMap.put(MessageSync.OPERATION, MessageSync.OPERATION);
    }

    @Override
    public boolean onCreate()
    {
        // Only the shared helper is kept here; readable or writable databases are requested when
        // each call runs.
        dbHelper = DatabaseHelper.getInstance(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri)
    {
        // thread and pending lookups report the directory type; _ID, message_id and
        // server_message_id lookups report the single-item type.
        switch (uriMatcher.match(uri))
        {
        case MESSAGE_SYNC_ALL:
            return MessageSync.CONTENT_TYPE;

        case MESSAGE_SYNC_PENDING:
            return MessageSync.CONTENT_TYPE;

        case MESSAGE_SYNC_ID:
            return MessageSync.CONTENT_ITEM_TYPE;

        case MESSAGE_SYNC_MSG_ID:
            return MessageSync.CONTENT_ITEM_TYPE;

        case MESSAGE_SYNC_SERVER_MSG_ID:
            return MessageSync.CONTENT_ITEM_TYPE;

        case MESSAGE_SYNC_THREAD_ID:
            return MessageSync.CONTENT_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The builder later wraps the fixed filter in parentheses and ANDs it with the caller's
        // selection. For example, thread/9 with selection origin=? runs WHERE (thread_id=9) AND
        // (origin=?).
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri))
        {
        case MESSAGE_SYNC_ALL:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            break;

        case MESSAGE_SYNC_PENDING:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            // appendWhere joins text with no separator, so the second call needs its leading ' AND
            // '. Together they give operation!=-1 AND operation!=-2. Rows whose operation is NULL
            // are excluded as well, because neither comparison is true for NULL.
            qb.appendWhere(MessageSync.OPERATION + "!=-1");
            qb.appendWhere(" AND " + MessageSync.OPERATION + "!=-2");
            break;

        case MESSAGE_SYNC_ID:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            // The id is a parsed long, so the filter text is always a plain number, for example
            // _id=12.
            qb.appendWhere(MessageSync._ID + '=' + ContentUris.parseId(uri));
            break;

        case MESSAGE_SYNC_MSG_ID:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            qb.appendWhere(MessageSync.MESSAGE_ID + '=' + ContentUris.parseId(uri));
            break;

        case MESSAGE_SYNC_SERVER_MSG_ID:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            qb.appendWhere(MessageSync.SERVER_MESSAGE_ID + '=' + ContentUris.parseId(uri));
            break;

        case MESSAGE_SYNC_THREAD_ID:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            // A thread_id can match many rows, which is why getType reports the directory type for
            // this URI.
            qb.appendWhere(MessageSync.THREAD_ID + '=' + ContentUris.parseId(uri));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Cursors on CONTENT_URI also observe the row URIs below it, so the CONTENT_URI/<rowId>
        // notification sent by insert reaches them.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Uri contentUri;
        long rowId;
        switch (uriMatcher.match(uri))
        {
        case MESSAGE_SYNC_ALL:
            // MESSAGE_ID is the null-column hack, so empty values still insert a row with
            // message_id set to NULL. Success returns CONTENT_URI/<rowId>, which query, update and
            // delete accept as an _ID lookup.
            rowId = database.insert(TABLE_NAME, MessageSync.MESSAGE_ID, initialValues);
            if (rowId > 0)
            {
                contentUri = ContentUris.withAppendedId(MessageSync.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(contentUri, null);
                return contentUri;
            }
            else
            {
                // A failed insert returns -1 and lands here, and the message shows both the rowId
                // and the values that were rejected.
                throw new IllegalArgumentException("Insert failed. rowId: " + rowId + ", values: " + initialValues);
            }

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The caller's selection is wrapped in parentheses after the id condition. So origin=1 OR
        // origin=2 on thread/9 becomes thread_id=9 AND (origin=1 OR origin=2). It stays empty for
        // a null or empty selection.
        String whereClause = "";
        if (null != selection && selection.length() > 0)
            whereClause = " AND (" + selection + ')';

        int count;
        switch (uriMatcher.match(uri))
        {
        case MESSAGE_SYNC_ALL:
            // The table URI uses the caller's selection as it is, and a null selection updates all
            // rows.
            count = database.update(TABLE_NAME, values, selection, selectionArgs);
            break;

        case MESSAGE_SYNC_ID:
            count = database.update(TABLE_NAME, values, MessageSync._ID + '=' + ContentUris.parseId(uri) + whereClause,
                    selectionArgs);
            break;

        case MESSAGE_SYNC_MSG_ID:
            count = database.update(TABLE_NAME, values, MessageSync.MESSAGE_ID + '=' + ContentUris.parseId(uri)
                    + whereClause, selectionArgs);
            break;

        case MESSAGE_SYNC_SERVER_MSG_ID:
            count = database.update(TABLE_NAME, values, MessageSync.SERVER_MESSAGE_ID + '=' + ContentUris.parseId(uri)
                    + whereClause, selectionArgs);
            break;

        // Updates every row of the thread that also passes the caller's selection, and count
        // reports how many rows changed.
        case MESSAGE_SYNC_THREAD_ID:
            count = database.update(TABLE_NAME, values, MessageSync.THREAD_ID + '=' + ContentUris.parseId(uri)
                    + whereClause, selectionArgs);
            break;

        // The pending URI reaches this branch too, so pending rows have to be updated through the
        // table URI or an id URI.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies observers of the caller's URI even when nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String whereClause = "";
        if (null != selection && selection.length() > 0)
            whereClause = " AND (" + selection + ')';

        int count;
        switch (uriMatcher.match(uri))
        {
        case MESSAGE_SYNC_ALL:
            // A null or empty selection removes every row in the table.
            count = database.delete(TABLE_NAME, selection, selectionArgs);
            break;

        case MESSAGE_SYNC_ID:
            count = database.delete(TABLE_NAME, MessageSync._ID + '=' + ContentUris.parseId(uri) + whereClause,
                    selectionArgs);
            break;

        case MESSAGE_SYNC_MSG_ID:
            count = database.delete(TABLE_NAME, MessageSync.MESSAGE_ID + '=' + ContentUris.parseId(uri) + whereClause,
                    selectionArgs);
            break;

        case MESSAGE_SYNC_SERVER_MSG_ID:
            count = database.delete(TABLE_NAME, MessageSync.SERVER_MESSAGE_ID + '=' + ContentUris.parseId(uri)
                    + whereClause, selectionArgs);
            break;

        // Deletes every row of the thread that also passes the caller's selection.
        case MESSAGE_SYNC_THREAD_ID:
            count = database.delete(TABLE_NAME, MessageSync.THREAD_ID + '=' + ContentUris.parseId(uri) + whereClause,
                    selectionArgs);
            break;

        // The pending URI is not accepted for deletes and throws here.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies observers of the caller's URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
