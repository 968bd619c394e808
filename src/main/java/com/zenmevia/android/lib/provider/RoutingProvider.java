/*
 * Serves the contact_routing table through a ContentProvider; each row holds an address with its
 * carrier, two a2a flags and a last_update value. ContactRouting builds client URIs from the
 * package name and ".provider.RoutingProvider", and init(), run from onCreate, registers the same
 * authority in a static UriMatcher and fills a projection map. Rows are reached as the whole
 * table, by numeric _id, or by an address path segment, which is escaped before it reaches SQL.
 * Every write notifies the resolver on the request URI.
 */
package com.zenmevia.android.lib.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.util.DatabaseHelper;

import java.util.HashMap;

public class RoutingProvider extends ContentProvider
{
    /**
     * Serves as both the table name and the first URI path segment.
     */
    private static final String DATABASE_NAME = "contact_routing";
    
    public static final class ContactRouting implements BaseColumns
    {
        public static final String[] PROJECTION =
            new String[] {
                _ID,
                "address",
                "carrier",
                "a2a_available",
                "a2a_instant_only",
                "last_update"};
        
        /**
         * The authority text must match AUTHORITY in init(), or no built URI will match.
         */
        private static String getBaseUri()
        {
            return ContentResolver.SCHEME_CONTENT + "://" + App.getContext().getPackageName() + ".provider.RoutingProvider" + "/" + DATABASE_NAME;
        }

        public static Uri getContentUri()
        {
            return Uri.parse(getBaseUri());
        }
        
        /**
         * Callers append the address as the next segment. getPathSegments decodes it, so a
         * URI-encoded address reaches SQL in plain form before it is escaped.
         */
        public static Uri getAddressUri()
        {
            return Uri.parse(getBaseUri() + "/address");
        }
    }
    
    private static final int CONTACT_ROUTING = 1;
    private static final int CONTACT_ROUTING_ID = 2;
    private static final int CONTACT_ROUTING_ADDRESS = 3;

    /**
     * Static, shared by all instances, and null until onCreate runs init().
     */
    private static UriMatcher uriMatcher;
    private static HashMap<String, String> projectionMap;
    
    private DatabaseHelper dbHelper;

    private void init()
    {
        final String AUTHORITY = getContext().getPackageName() + ".provider.RoutingProvider";
        
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, DATABASE_NAME, CONTACT_ROUTING);
        uriMatcher.addURI(AUTHORITY, DATABASE_NAME + "/#", CONTACT_ROUTING_ID);
        uriMatcher.addURI(AUTHORITY, DATABASE_NAME + "/address/*", CONTACT_ROUTING_ADDRESS);
                
        // Maps the same six names as PROJECTION to themselves, written out by hand. A column added
        // to PROJECTION must also be added here before query() will accept it by name.
        projectionMap = new HashMap<String, String>();
        projectionMap.put(ContactRouting._ID, ContactRouting._ID);
        projectionMap.put("address", "address");
        projectionMap.put("carrier", "carrier");
        projectionMap.put("a2a_available", "a2a_available");
        projectionMap.put("a2a_instant_only", "a2a_instant_only");
        projectionMap.put("last_update", "last_update");
    }

    /**
     * Returns the number of rows removed. The id and address forms select rows by the path value
     * alone; the caller's where string is applied only in the whole-table form.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
            
        switch (uriMatcher.match(uri))
        {
            case CONTACT_ROUTING:
                count = db.delete(DATABASE_NAME, where, whereArgs);
                 break;
            case CONTACT_ROUTING_ID:
                String segment = uri.getPathSegments().get(1);
                count = db.delete(DATABASE_NAME,
                                  ContactRouting._ID + "=" + segment,
                                  whereArgs);
                 break;
            case CONTACT_ROUTING_ADDRESS:
                // Segment 2 follows "contact_routing" and "address". sqlEscapeString quotes it and
                // doubles inner quotes, e.g. O'Neil becomes 'O''Neil'.
                segment= uri.getPathSegments().get(2);
                count = db.delete(DATABASE_NAME,
                                  "address=" + DatabaseUtils.sqlEscapeString(segment),
                                  whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
            
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    /**
     * Address lookups report an item type, so callers treat an address as naming one row.
     */
    @Override
    public String getType(Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
            case CONTACT_ROUTING:
                return "vnd.android.cursor.dir/vnd.androidsms.contactrouting";
            case CONTACT_ROUTING_ID:
            case CONTACT_ROUTING_ADDRESS:
                return "vnd.android.cursor.item/vnd.androidsms.contactrouting";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    /**
     * Only the whole-table URI is accepted. "address" is passed as the null-column hack, so an
     * empty ContentValues still inserts a row with a NULL address. A failed insert falls through
     * to the same "Unknown URI" exception as an unmatched URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (uriMatcher.match(uri) == CONTACT_ROUTING)
        {   
            // Insert the data into the DB
            long rowId = db.insert(DATABASE_NAME, "address", initialValues);
            
            if (rowId > 0)
            {
                Uri rowUri = ContentUris.withAppendedId(ContactRouting.getContentUri(), rowId);
                getContext().getContentResolver().notifyChange(rowUri, null);
                return rowUri;
            }
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = DatabaseHelper.getInstance(getContext());
        
        init();
        
        return false;
    }

    /**
     * Sets table and projection map for every form and adds a path filter for the id and address
     * forms. The cursor is registered on the request URI so later notifyChange calls on it can
     * trigger a requery.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            
        switch (uriMatcher.match(uri))
        {
            case CONTACT_ROUTING:
                qb.setTables(DATABASE_NAME);
                qb.setProjectionMap(projectionMap);
                break;
            case CONTACT_ROUTING_ID:
                qb.setTables(DATABASE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(ContactRouting._ID + "=" + uri.getPathSegments().get(1));
                break;
            case CONTACT_ROUTING_ADDRESS:
                qb.setTables(DATABASE_NAME);
                qb.setProjectionMap(projectionMap);
                // appendWhere adds the raw "address=" and appendWhereEscapeString appends the
                // quoted address, giving e.g. address='+15551234'; the builder ANDs this with the
                // caller's selection.
                qb.appendWhere("address=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(2));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Mirrors delete(): the id and address forms ignore the caller's where, and the request URI is
     * notified even if no row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String segment;
            
        switch (uriMatcher.match(uri))
        {
            case CONTACT_ROUTING:
                count = db.update(DATABASE_NAME, values, where, whereArgs);
                break;
            case CONTACT_ROUTING_ID:
                segment = uri.getPathSegments().get(1);
                count = db.update(DATABASE_NAME, values,
                                  ContactRouting._ID + "=" + segment,
                                  whereArgs);
                break;
            case CONTACT_ROUTING_ADDRESS:
                segment = uri.getPathSegments().get(2);
                count = db.update(DATABASE_NAME, values,
                                  "address=" + DatabaseUtils.sqlEscapeString(segment),
                                  whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
            
        getContext().getContentResolver().notifyChange(uri, null);
            
        return count;
    }
}
