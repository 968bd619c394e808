/*
 * Wraps the ContentResolver calls query, insert and update so that an SQLiteException is logged
 * with the URI and turned into a sentinel result. The Context overload of query fetches the
 * context's resolver and delegates to the resolver overload. Callers therefore check for null or
 * -1 instead of catching.
 */
package com.zenmevia.android.lib.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.apache.log4j.Logger;

/**
 * Content resolver calls that log a failing database instead of throwing: query gives null,
 * insert null and update -1. Other exceptions reach the caller.
 */
public class ContentResolverUtil {

    private static Logger logger = Logger.getLogger(ContentResolverUtil.class);

    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(context.getContentResolver(), uri, projection, selection, selectionArgs, sortOrder);
    }

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // The cursor belongs to the caller, who must close it. A null here can come from the
            // resolver itself as well as from the catch below.
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            logger.error("query failed: " + uri, e);
            return null;
        }
    }

    public static Uri insert(ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (SQLiteException e) {
            logger.error("insert failed: " + uri, e);
            return null;
        }
    }

    public static int update(ContentResolver resolver, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            logger.error("update failed: " + uri, e);
            // -1 is never a row count, so callers can tell a failure apart from zero updated rows.
            return -1;
        }
    }
}
