/*
 * Exposes the contact_sync SQLite table as a ContentProvider. onCreate gets the shared
 * DatabaseHelper and fills the static UriMatcher and projection map, which every CRUD method uses.
 * Each request URI becomes a filter on the whole table, on _ID, on contact_id, on
 * server_contact_id, or on rows with a pending operation. Writes notify observers after the
 * change, and query cursors watch their request URI so they refresh. The nested ContactSync class
 * builds client URIs from the application package name and holds the column names, MIME types and
 * the no-operation marker.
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
import com.zenmevia.android.lib.util.DatabaseHelper;

import java.util.HashMap;

public class ContactSyncProvider extends ContentProvider {

    /**
     * Maps each exposed column name to itself. Because query passes it to setProjectionMap, a
     * requested column that is not a key here is rejected by SQLiteQueryBuilder. A null projection
     * expands to all nine mapped columns.
     */
    private static HashMap<String, String> projectionMap;
    /**
     * Static, so every instance shares it, and each init call replaces it. The match codes are 1
     * for the table, 2 for a row by _ID, 3 for rows by contact_id, 4 for rows by server_contact_id
     * and 5 for pending rows.
     */
    private static UriMatcher uriMatcher;
    private DatabaseHelper dbHelper;

    private void init() {
        // This must equal the authority that ContactSync.getBaseUri builds, or URIs from the
        // contract class will fall to NO_MATCH. For package com.example it is
        // "com.example.provider.ContactSyncProvider".
        String authority = getContext().getPackageName() + ".provider.ContactSyncProvider";

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "contact_sync", 1);
        // "#" matches only an all-digit segment, so contact_sync/abc matches no code and ends in
        // IllegalArgumentException.
        uriMatcher.addURI(authority, "contact_sync/#", 2);
        uriMatcher.addURI(authority, "contact_sync/contact/#", 3);
        uriMatcher.addURI(authority, "contact_sync/server_contact/#", 4);
        uriMatcher.addURI(authority, "contact_sync/pending", 5);

        projectionMap = new HashMap<String, String>();
        projectionMap.put(ContactSync._ID, ContactSync._ID);
        projectionMap.put(ContactSync.SERVER_CONTACT_ID, ContactSync.SERVER_CONTACT_ID);
        projectionMap.put(ContactSync.CONTACT_ID, ContactSync.CONTACT_ID);
        projectionMap.put(ContactSync.NAME, ContactSync.NAME);
        projectionMap.put(ContactSync.MSISDNS, ContactSync.MSISDNS);
        projectionMap.put(ContactSync.MSISDNS_TYPE, ContactSync.MSISDNS_TYPE);
        projectionMap.put(ContactSync.GROUPS, ContactSync.GROUPS);
        projectionMap.put(ContactSync.AVATAR_ID, ContactSync.AVATAR_ID);
        projectionMap.put(ContactSync.OPERATION, ContactSync.OPERATION);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String finalSelection = "";
        // The caller's selection is wrapped in parentheses after AND, so an OR inside it cannot
        // widen the id filter. For example, contact_sync/contact/42 with "name=?" becomes
        // "contact_id=42 AND (name=?)".
        if (selection != null && selection.length() > 0) {
            finalSelection = " AND (" + selection + ")";
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                // The whole-table case passes the selection through unwrapped, so a null or empty
                // selection deletes every row.
                count = db.delete(ContactSync.TABLE_NAME, selection, selectionArgs);
                break;
            case 2:
                count = db.delete(ContactSync.TABLE_NAME, ContactSync._ID + "=" + ContentUris.parseId(uri) + finalSelection, selectionArgs);
                break;
            case 3:
                count = db.delete(ContactSync.TABLE_NAME, ContactSync.CONTACT_ID + "=" + ContentUris.parseId(uri) + finalSelection, selectionArgs);
                break;
            case 4:
                count = db.delete(ContactSync.TABLE_NAME, ContactSync.SERVER_CONTACT_ID + "=" + ContentUris.parseId(uri) + finalSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the request URI are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return ContactSync.CONTENT_TYPE;
            case 2:
                return ContactSync.CONTENT_ITEM_TYPE;
            case 3:
                return ContactSync.CONTENT_TYPE;
            case 4:
                return ContactSync.CONTENT_ITEM_TYPE;
            case 5:
                return ContactSync.CONTENT_TYPE;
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
                rowId = db.insert(ContactSync.TABLE_NAME, ContactSync.CONTACT_ID, initialValues);
                // SQLiteDatabase.insert returns -1 on failure. Only a positive id produces the row
                // URI, which is built as getContentUri()/rowId. Observers of that row URI are
                // notified, not the request URI.
                if (rowId > 0) {
                    Uri rowUri = ContentUris.withAppendedId(ContactSync.getContentUri(), rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // This is reached when the insert yields an id of 0 or less. A failed insert is therefore
        // reported with the same "Unknown URI" message as an unmatched URI.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() {
        // The helper must be set before any CRUD call, since every method reads dbHelper.
        dbHelper = DatabaseHelper.getInstance(getContext());
        init();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] selection, String selHow, String[] selArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables(ContactSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                break;
            case 2:
                qb.setTables(ContactSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(ContactSync._ID + "=" + ContentUris.parseId(uri));
                break;
            case 3:
                qb.setTables(ContactSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(ContactSync.CONTACT_ID + "=" + ContentUris.parseId(uri));
                break;
            case 4:
                qb.setTables(ContactSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(ContactSync.SERVER_CONTACT_ID + "=" + ContentUris.parseId(uri));
                break;
            case 5:
                qb.setTables(ContactSync.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                // Keeps rows whose operation differs from OPERATION_NONE (-1). Rows with a NULL
                // operation are excluded too, because NULL != -1 is not true in SQL.
                qb.appendWhere(ContactSync.OPERATION + "!=" + ContactSync.OPERATION_NONE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // No GROUP BY or HAVING is used, so each row of the table appears at most once.
        Cursor c = qb.query(dbHelper.getReadableDatabase(), selection, selHow, selArgs, null, null, sort);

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
                // With no where clause, the table URI updates every row.
                count = db.update(ContactSync.TABLE_NAME, values, where, whereArgs);
                break;
            case 2:
                count = db.update(ContactSync.TABLE_NAME, values, ContactSync._ID + "=" + ContentUris.parseId(uri) + finalWhere, whereArgs);
                break;
            case 3:
                count = db.update(ContactSync.TABLE_NAME, values, ContactSync.CONTACT_ID + "=" + ContentUris.parseId(uri) + finalWhere, whereArgs);
                break;
            case 4:
                count = db.update(ContactSync.TABLE_NAME, values, ContactSync.SERVER_CONTACT_ID + "=" + ContentUris.parseId(uri) + finalWhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Client-side contract for this provider: URIs, MIME types and column names. It reads the
     * package name from App.getContext(), so callers need no provider instance.
     */
    public static final class ContactSync implements BaseColumns {

        private static String getBaseUri() {
            String authority = App.getContext().getPackageName() + ".provider.ContactSyncProvider";
            return "content://" + authority + "/" + TABLE_NAME;
        }

        public static Uri getContentUri() {
            return Uri.parse(getBaseUri());
        }

        /**
         * Returns a path without an id. Callers append one with ContentUris.withAppendedId to
         * reach code 3, for example .../contact_sync/contact/42. getServerContactUri works the
         * same way for code 4.
         */
        public static Uri getContactUri() {
            return Uri.parse(getBaseUri() + "/contact");
        }

        public static Uri getServerContactUri() {
            return Uri.parse(getBaseUri() + "/server_contact");
        }

        public static Uri getPendingUri() {
            return Uri.parse(getBaseUri() + "/pending");
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidsms.contactsync";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.contactsync";

        public static final String TABLE_NAME = "contact_sync";

        public static final String SERVER_CONTACT_ID = "server_contact_id";
        public static final String CONTACT_ID = "contact_id";
        public static final String NAME = "name";
        public static final String MSISDNS = "msisdns";
        public static final String MSISDNS_TYPE = "msisdns_type";
        public static final String GROUPS = "groups";
        public static final String AVATAR_ID = "avatar_id";
        public static final String OPERATION = "operation";

        /**
         * Lists the same nine columns that init puts in the projection map, so passing it to query
         * never triggers an invalid-column rejection.
         */
        public static final String[] PROJECTION = {
                ContactSync._ID,
                ContactSync.SERVER_CONTACT_ID,
                ContactSync.CONTACT_ID,
                ContactSync.NAME,
                ContactSync.MSISDNS,
                ContactSync.MSISDNS_TYPE,
                ContactSync.GROUPS,
                ContactSync.AVATAR_ID,
                ContactSync.OPERATION
        };

        /**
         * An operation value meaning nothing is pending. The pending URI returns only rows whose
         * operation is not equal to it.
         */
        public static final int OPERATION_NONE = -1;
    }
}
