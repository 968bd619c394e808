/*
 * Content provider over the groups table of the shared DatabaseHelper database, shaped like the
 * contact usage provider. onCreate builds a static UriMatcher for an authority made from the
 * package name. Each call turns the URI into code 1 or 2, and getSelection narrows code 2 to the
 * row's _id before the caller's filter. Inserts, updates and deletes notify the URI, and query
 * watches it, so loaded cursors see changes. The nested GroupsSync contract builds its URI from
 * App's context and must keep the same authority as init().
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

/**
 * Content provider over the groups table (the user's group chats: id, name and number of
 * users). Codes: 1 is the whole table, 2 a row by _id.
 */
public class GroupsProvider extends ContentProvider {

    /**
     * Static and set in onCreate; every method reads it, so it must be built before the first
     * request.
     */
    private static UriMatcher uriMatcher;
    private DatabaseHelper dbHelper;

    private void init() {
        // Must match GroupsSync.getBaseUri().
        String authority = getContext().getPackageName() + ".provider.GroupsProvider";

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, GroupsSync.TABLE_NAME, 1);
        uriMatcher.addURI(authority, GroupsSync.TABLE_NAME + "/#", 2);
    }

    /**
     * The row filter of the URI, ANDed with the caller's selection.
     */
    private String getSelection(Uri uri, String selection) {
        // Example: ".../groups/7" with selection "a=1" gives "_id=7 AND (a=1)"; an unknown path
        // throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 1:
                return selection;
            case 2:
                String finalSelection = GroupsSync._ID + "=" + ContentUris.parseId(uri);
                // A null or empty caller selection leaves only the _id filter.
                if (selection != null && selection.length() > 0) {
                    finalSelection += " AND (" + selection + ")";
                }
                return finalSelection;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.delete(GroupsSync.TABLE_NAME, getSelection(uri, selection), selectionArgs);
        // Observers of the request URI are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return GroupsSync.CONTENT_TYPE;
            case 2:
                return GroupsSync.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the table URI can take an insert; a row URI throws.
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = dbHelper.getWritableDatabase().insert(GroupsSync.TABLE_NAME, null, initialValues);
        // A failed insert returns -1 and gives the caller null with no notification; a positive id
        // builds the row URI.
        if (rowId > 0) {
            // Built from the contract's URI rather than the request URI, so it uses the authority
            // made from App's context.
            Uri rowUri = ContentUris.withAppendedId(GroupsSync.getContentUri(), rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());
        init();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] selection, String selHow, String[] selArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(GroupsSync.TABLE_NAME);
        // The second parameter is the projection and selHow the where clause; no grouping or
        // having is applied.
        Cursor c = qb.query(dbHelper.getReadableDatabase(), selection, getSelection(uri, selHow), selArgs, null, null, sort);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The request URI is notified whatever the number of updated rows.
        int count = db.update(GroupsSync.TABLE_NAME, values, getSelection(uri, where), whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Contract for groups: table name, MIME types and the URI of this provider.
     */
    public static final class GroupsSync implements BaseColumns {

        private static String getBaseUri() {
            String authority = App.getContext().getPackageName() + ".provider.GroupsProvider";
            return "content://" + authority + "/" + TABLE_NAME;
        }

        public static Uri getContentUri() {
            return Uri.parse(getBaseUri());
        }

        /**
         * getType returns CONTENT_TYPE for code 1 and CONTENT_ITEM_TYPE for code 2.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidsms.groups";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.groups";

        /**
         * One name serves both as the matcher path and as the SQL table.
         */
        public static final String TABLE_NAME = "groups";
    }
}
