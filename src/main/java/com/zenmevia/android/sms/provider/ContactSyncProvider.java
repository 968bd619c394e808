/*
 * Exposes the contact_sync table as a content provider. An incoming URI is matched to one of five
 * codes, and each code picks a row filter: all rows, one _ID, a contact_id, a server_contact_id,
 * or rows whose operation is not -1. query builds that filter with SQLiteQueryBuilder and allows
 * only the columns in projectionMap. update and delete put the id condition in front of any caller
 * selection, and insert accepts only the table URI. Writes notify observers of the URI that was
 * used, and query cursors listen on their own URI, so readers can refresh. The pending URI works
 * only with query and getType.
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

public class ContactSyncProvider extends ContentProvider
{
    /**
     * Shared by every public URI and every matcher pattern, so changing it moves all of them
     * together.
     */
    public static final String AUTHORITY = "com.zenmevia.android.sms.provider.ContactSyncProvider";

    private static final String TABLE_NAME = "contact_sync";
    /**
     * Built once in the static block. It turns a URI into one of the codes below or NO_MATCH (-1),
     * and each method rejects NO_MATCH with IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;
    private static final int CONTACT_SYNC_ALL = 1;
    private static final int CONTACT_SYNC_ID = 2;
    private static final int CONTACT_SYNC_CONTACT_ID = 3;
    private static final int CONTACT_SYNC_SERVER_CONTACT_ID = 4;
    private static final int CONTACT_SYNC_PENDING = 5;
    /**
     * Maps each public column name to itself. Because every query builder uses it, a projection
     * may name only these columns, and a null projection selects all of them.
     */
    private static HashMap<String, String> projectionMap;

    private DatabaseHelper dbHelper;

    /**
     * Contract for callers: the URIs, MIME types and column names of contact_sync. The id URIs
     * take a numeric id appended to them, so CONTENT_URI_CONTACT plus /42 selects rows with
     * contact_id 42.
     */
    public static final class ContactSync implements BaseColumns
    {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final Uri CONTENT_URI_CONTACT = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/contact");
        public static final Uri CONTENT_URI_SERVER_CONTACT = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME
                + "/server_contact");
        public static final Uri CONTENT_URI_PENDING = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME
                + "/pending");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidsms.contactsync";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.contactsync";

        public static final String SERVER_CONTACT_ID = "server_contact_id";
        public static final String CONTACT_ID = "contact_id";
        public static final String NAME = "name";
        public static final String MSISDNS = "msisdns";
        public static final String GROUPS = "groups";
        public static final String AVATAR = "avatar";
        public static final String AVATAR_MIME = "avatar_mime";
        public static final String OPERATION = "operation";
        /**
         * Lists the same nine columns that are registered in projectionMap; a column added to one
         * list has to be added to the other.
         */
        public static final String[] PROJECTION = new String[] {
                ContactSync._ID,
                ContactSync.SERVER_CONTACT_ID,
                ContactSync.CONTACT_ID,
                ContactSync.NAME,
                ContactSync.MSISDNS,
                ContactSync.GROUPS,
                ContactSync.AVATAR,
                ContactSync.AVATAR_MIME,
                ContactSync.OPERATION
        };
    }

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME, CONTACT_SYNC_ALL);
        // '#' matches only an all-digit segment, so /pending and /contact never match here. An id
        // too long for a long still matches, and ContentUris.parseId then throws
        // NumberFormatException.
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", CONTACT_SYNC_ID);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/contact/#", CONTACT_SYNC_CONTACT_ID);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/server_contact/#", CONTACT_SYNC_SERVER_CONTACT_ID);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/pending", CONTACT_SYNC_PENDING);

        projectionMap = new HashMap<String, String>();
        projectionMap.put(ContactSync._ID, ContactSync._ID);
        projectionMap.put(ContactSync.SERVER_CONTACT_ID, ContactSync.SERVER_CONTACT_ID);
        projectionMap.put(ContactSync.CONTACT_ID, ContactSync.CONTACT_ID);
        projectionMap.put(ContactSync.NAME, ContactSync.NAME);
        projectionMap.put(ContactSync.MSISDNS, ContactSync.MSISDNS);
        projectionMap.put(ContactSync.GROUPS, ContactSync.GROUPS);
        projectionMap.put(ContactSync.AVATAR, ContactSync.AVATAR);
        projectionMap.put(ContactSync.AVATAR_MIME, ContactSync.AVATAR_MIME);
        projectionMap.put(ContactSync.OPERATION, ContactSync.OPERATION);
    }

    @Override
    public boolean onCreate()
    {
        // Only the shared helper is kept here; each method opens the database when it needs it.
        dbHelper = DatabaseHelper.getInstance(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri)
    {
        // contact_id and pending lookups report the directory type; _ID and server_contact_id
        // lookups report the single-item type.
        switch (uriMatcher.match(uri))
        {
        case CONTACT_SYNC_ALL:
            return ContactSync.CONTENT_TYPE;

        case CONTACT_SYNC_ID:
            return ContactSync.CONTENT_ITEM_TYPE;

        case CONTACT_SYNC_CONTACT_ID:
            return ContactSync.CONTENT_TYPE;

        case CONTACT_SYNC_SERVER_CONTACT_ID:
            return ContactSync.CONTENT_ITEM_TYPE;

        case CONTACT_SYNC_PENDING:
            return ContactSync.CONTENT_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The cases set the same table and projection map and differ only in the fixed filter. The
        // builder ANDs that filter with the caller's selection, so contact/42 with selection
        // name=? runs WHERE (contact_id=42) AND (name=?).
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri))
        {
        case CONTACT_SYNC_ALL:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            break;

        case CONTACT_SYNC_ID:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            // The id is parsed to a long before it is joined into the SQL, so the condition always
            // holds a plain number, for example _id=7 for contact_sync/7.
            qb.appendWhere(ContactSync._ID + '=' + ContentUris.parseId(uri));
            break;

        case CONTACT_SYNC_CONTACT_ID:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            qb.appendWhere(ContactSync.CONTACT_ID + '=' + ContentUris.parseId(uri));
            break;

        case CONTACT_SYNC_SERVER_CONTACT_ID:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            qb.appendWhere(ContactSync.SERVER_CONTACT_ID + '=' + ContentUris.parseId(uri));
            break;

        case CONTACT_SYNC_PENDING:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(projectionMap);
            // Rows whose operation is NULL are excluded too, because NULL != -1 is not true in
            // SQLite.
            qb.appendWhere(ContactSync.OPERATION + "!=-1");
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor observes this URI and the URIs below it. A cursor on CONTENT_URI therefore
        // also hears inserts, which notify CONTENT_URI/<rowId>.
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
        case CONTACT_SYNC_ALL:
            // CONTACT_ID is the null-column hack, so empty values still produce a valid INSERT
            // with contact_id set to NULL. A failed insert returns -1, which fails the rowId > 0
            // test, breaks out of the switch and reaches the exception below it.
            rowId = database.insert(TABLE_NAME, ContactSync.CONTACT_ID, initialValues);
            if (rowId > 0)
            {
                // The returned URI has the CONTACT_SYNC_ID form, so passing it back to query,
                // update or delete addresses this row by _ID.
                contentUri = ContentUris.withAppendedId(ContactSync.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(contentUri, null);
                return contentUri;
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The caller's selection is wrapped in parentheses and placed after the id condition. So
        // a=1 OR b=2 on contact_sync/7 becomes _id=7 AND (a=1 OR b=2). It stays empty when
        // selection is null or empty.
        String whereClause = "";
        if (null != selection && selection.length() > 0)
            whereClause = " AND (" + selection + ')';

        int count;
        switch (uriMatcher.match(uri))
        {
        case CONTACT_SYNC_ALL:
            // The table URI passes the selection through unchanged, and a null selection updates
            // every row.
            count = database.update(TABLE_NAME, values, selection, selectionArgs);
            break;

        case CONTACT_SYNC_ID:
            count = database.update(TABLE_NAME, values, ContactSync._ID + '=' + ContentUris.parseId(uri)
                    + whereClause, selectionArgs);
            break;

        case CONTACT_SYNC_CONTACT_ID:
            count = database.update(TABLE_NAME, values, ContactSync.CONTACT_ID + '=' + ContentUris.parseId(uri)
                    + whereClause, selectionArgs);
            break;

        case CONTACT_SYNC_SERVER_CONTACT_ID:
            count = database.update(TABLE_NAME, values, ContactSync.SERVER_CONTACT_ID + '=' + ContentUris.parseId(uri)
                    + whereClause, selectionArgs);
            break;

        // The pending URI is not listed here and ends in this exception.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies observers of the caller's URI even when count is 0.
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
        case CONTACT_SYNC_ALL:
            // A null or empty selection deletes every row in the table.
            count = database.delete(TABLE_NAME, selection, selectionArgs);
            break;

        case CONTACT_SYNC_ID:
            count = database.delete(TABLE_NAME, ContactSync._ID + '=' + ContentUris.parseId(uri) + whereClause,
                    selectionArgs);
            break;

        case CONTACT_SYNC_CONTACT_ID:
            count = database.delete(TABLE_NAME, ContactSync.CONTACT_ID + '=' + ContentUris.parseId(uri) + whereClause,
                    selectionArgs);
            break;

        case CONTACT_SYNC_SERVER_CONTACT_ID:
            count = database.delete(TABLE_NAME, ContactSync.SERVER_CONTACT_ID + '=' + ContentUris.parseId(uri)
                    + whereClause, selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
