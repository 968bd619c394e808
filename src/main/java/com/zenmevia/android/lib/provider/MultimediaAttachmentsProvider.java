/*
 * Exposes three SQLite tables (multimedia attachments, their parts and upload records) through a
 * ContentProvider, addressed by content URIs whose authority is the package name plus
 * ".provider.MultimediaAttachmentsProvider". The nested column classes build those URIs for
 * callers and list each table's columns. init(), run from onCreate, registers the same authority
 * and paths in a static UriMatcher and builds projection maps from those column lists. Every
 * query, insert, update and delete first matches the URI to a code. It then picks the table, adds
 * any id, conversation or key filter taken from the path, and for writes notifies the resolver so
 * cursors registered on that URI can refresh.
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
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.util.DatabaseHelper;

import java.util.HashMap;

public class MultimediaAttachmentsProvider extends ContentProvider
{   
    /**
     * Used both as the attachments table name and as the first path segment of its URIs, so
     * renaming it changes the table and the public URI together.
     */
    private static final String DATABASE_NAME = "multimedia_attachments";
    private static final String ATTACHMENTS_PART_TABLE_NAME = "multimedia_attachment_parts";
    private static final String UPLOAD_TABLE_NAME = "multimedia_uploads";

    /**
     * Column lists and URI builders for callers. The authority text in each getBaseUri must stay
     * equal to AUTHORITY in init(), or the built URIs will not match and every provider call
     * throws IllegalArgumentException.
     */
    public static final class MultimediaAttachmentColumns
    {
        public static final class Attachment implements BaseColumns
        {            
            /**
             * Also the source of projectionMap in init(), so a column added to the table must be
             * listed here before callers can select it through query().
             */
            public static final String[] PROJECTION =
                new String[] {
                    _ID,
                    "conversation_id",
                    "message_id",
                    "carrier",
                    "attachment_key",
                    "type",
                    "error_code",
                    "complete",
                    "retry_count",
                    "retry_on"};
            
            /**
             * Reads the package name from App.getContext() on each call, so the URI is rebuilt
             * every time rather than cached.
             */
            private static String getBaseUri()
            {
                return ContentResolver.SCHEME_CONTENT + "://" + App.getContext().getPackageName() + ".provider.MultimediaAttachmentsProvider" + "/" + DATABASE_NAME;
            }
            
            /**
             * Collection URI. Appending a numeric id gives the single-attachment form matched as
             * MULTIMEDIA_ATTACHMENT_ID, which is how insert() builds the URI it returns.
             */
            public static Uri getContentUri()
            {
                return Uri.parse(getBaseUri());
            }
            
            /**
             * Callers append a conversation id, e.g. .../multimedia_attachments/draft/42, which
             * query() reads as path segment 2 and combines with a filter on the draft type.
             */
            public static Uri getDraftUri()
            {
                return Uri.parse(getBaseUri() + "/draft");
            }
            
            /**
             * Callers append the attachment key as one more path segment; query() escapes it and
             * excludes draft rows.
             */
            public static Uri getKeyUri()
            {
                return Uri.parse(getBaseUri() + "/key");
            }
        }

        public static final class AttachmentPart implements BaseColumns
        {
            /**
             * Feeds attachmentProjectionMap; a part row links to its attachment through
             * attachment_id.
             */
            public static final String[] PROJECTION =
                new String[] {
                    _ID,
                    "attachment_id",
                    "part_id",
                    "type",
                    "file_name",
                    "preview_size",
                    "file_size",
                    "mime_type",
                    "preview_uri",
                    "data_uri",
                    "preview_upload_id",
                    "upload_id",
                    "uploaded",
                    "preview_url",
                    "data_url",
                    "complete",
                    "error_code"};
            
            private static String getBaseUri()
            {
                return ContentResolver.SCHEME_CONTENT + "://" + App.getContext().getPackageName() + ".provider.MultimediaAttachmentsProvider" + "/" + ATTACHMENTS_PART_TABLE_NAME;
            }
            
            /**
             * Plain collection URI; insert() does not accept it and expects
             * .../multimedia_attachment_parts/<number> instead.
             */
            public static Uri getContentUri()
            {
                return Uri.parse(getBaseUri());
            }
        }
        
        public static final class Upload implements BaseColumns
        {
            public static final String[] PROJECTION =
                new String[] {
                    _ID,
                    "aws_access_key_id",
                    "bucket_name",
                    "key",
                    "acl",
                    "content_type",
                    "content_disposition",
                    "storage_class",
                    "policy",
                    "signature",
                    "created_on"};
            
            private static String getBaseUri()
            {
                return ContentResolver.SCHEME_CONTENT + "://" + App.getContext().getPackageName() + ".provider.MultimediaAttachmentsProvider" + "/" + UPLOAD_TABLE_NAME;
            }
            
            /**
             * insert() returns this URI with the new row id appended, a form that query(),
             * update() and delete() all accept.
             */
            public static Uri getContentUri()
            {
                return Uri.parse(getBaseUri());
            }
        }
    }
    
    /**
     * Match codes returned by uriMatcher; each switch below uses them to choose the table and the
     * filter derived from the path.
     */
    private static final int MULTIMEDIA_ATTACHMENT = 1;
    private static final int MULTIMEDIA_ATTACHMENT_ID = 2;
    private static final int MULTIMEDIA_ATTACHMENT_DRAFT_ID = 3;
    private static final int MULTIMEDIA_ATTACHMENT_KEY = 4;
    private static final int MULTIMEDIA_ATTACHMENT_PART = 5;
    private static final int MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID = 6;
    private static final int MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID_PART_ID = 7;
    private static final int MULTIMEDIA_UPLOAD = 8;
    private static final int MULTIMEDIA_UPLOAD_UPLOAD_ID = 9; 

    /**
     * Static state filled by init(). All instances share it, and it stays null until onCreate has
     * run.
     */
    private static UriMatcher uriMatcher;
    /**
     * Maps each Attachment column name to itself, so SQLiteQueryBuilder checks requested columns
     * against these names and a null projection selects all of them.
     */
    private static HashMap<String, String> projectionMap;
    private static HashMap<String, String> attachmentProjectionMap;
    private static HashMap<String, String> uploadProjectionMap;
    
    private DatabaseHelper dbHelper;
    
    /**
     * Joins two WHERE fragments with AND, wrapping each in parentheses so an OR inside one cannot
     * widen the other. An empty or null side is dropped: (null, "_id=3") gives "_id=3", and ("a=1
     * OR b=2", "_id=3") gives "(a=1 OR b=2) AND (_id=3)". If both are empty the second is returned
     * unchanged.
     */
    private static String concatSelections(String selection1, String selection2)
    {
        if (TextUtils.isEmpty(selection1))
        {
            return selection2;
        }
        else if (TextUtils.isEmpty(selection2))
        {
            return selection1;
        }
        else
        {
            return "(" + selection1 + ") AND (" + selection2 + ")";
        }
    }
    
    /**
     * Must run before any provider call, since every method switches on uriMatcher. The "#"
     * wildcard matches only a numeric segment and "*" any single segment, so the id segments
     * concatenated into SQL below are digits, while the key segment needs escaping.
     */
    private void init()
    {
        final String AUTHORITY = getContext().getPackageName() + ".provider.MultimediaAttachmentsProvider";
        
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, DATABASE_NAME, MULTIMEDIA_ATTACHMENT);
        uriMatcher.addURI(AUTHORITY, DATABASE_NAME + "/#", MULTIMEDIA_ATTACHMENT_ID);
        // Draft and key paths have three segments, and "draft" and "key" are not numeric, so they
        // never collide with the two-segment id pattern above.
        uriMatcher.addURI(AUTHORITY, DATABASE_NAME + "/draft/#", MULTIMEDIA_ATTACHMENT_DRAFT_ID);
        uriMatcher.addURI(AUTHORITY, DATABASE_NAME + "/key/*", MULTIMEDIA_ATTACHMENT_KEY);
        uriMatcher.addURI(AUTHORITY, ATTACHMENTS_PART_TABLE_NAME, MULTIMEDIA_ATTACHMENT_PART);
        uriMatcher.addURI(AUTHORITY, ATTACHMENTS_PART_TABLE_NAME + "/#", MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID);
        // Two numbers: the attachment id, then the part row id. This is the shape insert() returns
        // for a new part.
        uriMatcher.addURI(AUTHORITY, ATTACHMENTS_PART_TABLE_NAME + "/#/#", MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID_PART_ID);
        uriMatcher.addURI(AUTHORITY, UPLOAD_TABLE_NAME, MULTIMEDIA_UPLOAD);
        uriMatcher.addURI(AUTHORITY, UPLOAD_TABLE_NAME + "/#", MULTIMEDIA_UPLOAD_UPLOAD_ID);
        
        projectionMap = new HashMap<String, String>();
        for (String columnName : MultimediaAttachmentColumns.Attachment.PROJECTION)
        {
            projectionMap.put(columnName, columnName);
        }
        
        attachmentProjectionMap = new HashMap<String, String>();
        for (String columnName : MultimediaAttachmentColumns.AttachmentPart.PROJECTION)
        {
            attachmentProjectionMap.put(columnName, columnName);
        }
        
        uploadProjectionMap = new HashMap<String, String>();
        for (String columnName : MultimediaAttachmentColumns.Upload.PROJECTION)
        {
            uploadProjectionMap.put(columnName, columnName);
        }
    }

    /**
     * Deletes from the table the URI names and returns the number of rows removed. For id URIs the
     * path value is ANDed with the caller's where, so a where can narrow but never widen the
     * match. The change is announced on the request URI even when no row was removed.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String segment;           
        
        switch (uriMatcher.match(uri))
        {
            case MULTIMEDIA_ATTACHMENT:
                count = db.delete(DATABASE_NAME, where, whereArgs);
                break;
            case MULTIMEDIA_ATTACHMENT_ID:
                // Segment 0 is the table name and segment 1 the numeric id matched by "#".
                segment = uri.getPathSegments().get(1);
                count = db.delete(DATABASE_NAME,
                                  concatSelections(where, MultimediaAttachmentColumns.Attachment._ID + "=" + segment),
                                  whereArgs);
                break;
            case MULTIMEDIA_ATTACHMENT_PART:
                count = db.delete(ATTACHMENTS_PART_TABLE_NAME, where, whereArgs);
                break;
            case MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID:
                segment = uri.getPathSegments().get(1);
                count = db.delete(ATTACHMENTS_PART_TABLE_NAME,
                                  concatSelections(where, "attachment_id=" + segment),
                                  whereArgs);
                break;
            case MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID_PART_ID:
                // E.g. .../multimedia_attachment_parts/7/12 deletes at most the part with _id 12,
                // and only if its attachment_id is 7.
                String attachmentId = uri.getPathSegments().get(1);
                String partId = uri.getPathSegments().get(2);
                count = db.delete(ATTACHMENTS_PART_TABLE_NAME,
                                  concatSelections(concatSelections(where, "attachment_id=" + attachmentId), MultimediaAttachmentColumns.AttachmentPart._ID + "=" + partId),
                                  whereArgs);
                break;
            case MULTIMEDIA_UPLOAD:
                count = db.delete(UPLOAD_TABLE_NAME, where, whereArgs);
                break;
            case MULTIMEDIA_UPLOAD_UPLOAD_ID:
                segment = uri.getPathSegments().get(1);
                count = db.delete(UPLOAD_TABLE_NAME, 
                                  concatSelections(where, MultimediaAttachmentColumns.Upload._ID + "=" + segment),
                                  whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
            
        getContext().getContentResolver().notifyChange(uri, null);
            
        return count;
    }
    
    /**
     * Collection URIs report a dir type and single-row URIs an item type. Parts listed by
     * attachment id count as a dir because one attachment can have several parts.
     */
    @Override
    public String getType(Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
            case MULTIMEDIA_ATTACHMENT:
                return "vnd.android.cursor.dir/vnd.androidsms.multimedia.attachment";
            case MULTIMEDIA_ATTACHMENT_ID:
            case MULTIMEDIA_ATTACHMENT_DRAFT_ID:
            case MULTIMEDIA_ATTACHMENT_KEY:
                return "vnd.android.cursor.item/vnd.androidsms.multimedia.attachment";
            case MULTIMEDIA_ATTACHMENT_PART:
            case MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID:
                return "vnd.android.cursor.dir/vnd.androidsms.multimedia.attachment.part";
            case MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID_PART_ID:
                return "vnd.android.cursor.item/vnd.androidsms.multimedia.attachment.part";
            case MULTIMEDIA_UPLOAD:
                return "vnd.android.cursor.dir/vnd.androidsms.multimedia.upload";
            case MULTIMEDIA_UPLOAD_UPLOAD_ID:
                return "vnd.android.cursor.item/vnd.androidsms.multimedia.upload";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    /**
     * Inserts one row and returns its URI. db.insert returns -1 on failure, so any id not above
     * zero raises IllegalArgumentException. Only the attachments collection, the
     * parts-by-attachment URI and the uploads collection are accepted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        long rowId = 0;
        Uri rowUri = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        switch (uriMatcher.match(uri))
        {
            case MULTIMEDIA_ATTACHMENT:
                rowId = db.insert(DATABASE_NAME, null, initialValues);
                if (rowId > 0)
                {
                    rowUri = ContentUris.withAppendedId(MultimediaAttachmentColumns.Attachment.getContentUri(), rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                
                throw new IllegalArgumentException("Insert of attachment failed: " + uri);
            case MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID:
                // The attachment id in the returned URI comes from the values, not from the
                // request path, and a missing attachment_id fails before any insert. With
                // attachment_id 7 and new row 12 the result is
                // .../multimedia_attachment_parts/7/12, which the other methods resolve by both
                // columns.
                Long attachmentId = initialValues.getAsLong("attachment_id");
                if (attachmentId != null)
                {
                    rowId = db.insert(ATTACHMENTS_PART_TABLE_NAME, null, initialValues);
                    if (rowId > 0)
                    {
                        rowUri = ContentUris.withAppendedId(ContentUris.withAppendedId(MultimediaAttachmentColumns.AttachmentPart.getContentUri(), attachmentId), rowId);
                        getContext().getContentResolver().notifyChange(rowUri, null);
                        return rowUri;
                    }
                }
                
                throw new IllegalArgumentException("Insert of attachment part failed: " + uri);
            case MULTIMEDIA_UPLOAD:
                rowId = db.insert(UPLOAD_TABLE_NAME, null, initialValues);
                if (rowId > 0)
                {            
                    rowUri = ContentUris.withAppendedId(MultimediaAttachmentColumns.Upload.getContentUri(), rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                
                throw new IllegalArgumentException("Insert of upload failed: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Gets the database helper, then fills the static matcher and maps that every other method
     * depends on.
     */
    @Override
    public boolean onCreate()
    {
        dbHelper = DatabaseHelper.getInstance(getContext());
        
        init();
                      
        return false;
    }

    /**
     * Configures a SQLiteQueryBuilder for the URI with its table, projection map and any WHERE
     * taken from the path. The builder ANDs that WHERE with the caller's selection, and the cursor
     * is registered on the request URI so notifyChange calls from insert, update and delete reach
     * it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            
        switch (uriMatcher.match(uri))
        {
            case MULTIMEDIA_ATTACHMENT:
                qb.setTables(DATABASE_NAME);
                qb.setProjectionMap(projectionMap);
                break;
            case MULTIMEDIA_ATTACHMENT_ID:
                qb.setTables(DATABASE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(MultimediaAttachmentColumns.Attachment._ID + "=" + uri.getPathSegments().get(1));
                break;
            // For .../draft/42 this yields "(conversation_id=42) AND (type=" followed by the DRAFT
            // type id and ")", selecting that conversation's draft rows.
            case MULTIMEDIA_ATTACHMENT_DRAFT_ID:
                String conversationId = uri.getPathSegments().get(2);
                String draftSelection = concatSelections("conversation_id=" + conversationId,
                                                         "type=" + MultimediaAttachment.Type.DRAFT.id);
                qb.setTables(DATABASE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(draftSelection);
                break;
            case MULTIMEDIA_ATTACHMENT_KEY:
                // The key is quoted and escaped by sqlEscapeString because the "*" pattern accepts
                // any text, unlike the numeric ids elsewhere.
                String keySelection = concatSelections("attachment_key=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)),
                                                       "type!=" + MultimediaAttachment.Type.DRAFT.id);
                qb.setTables(DATABASE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(keySelection);
                break;
            case MULTIMEDIA_ATTACHMENT_PART:
                qb.setTables(ATTACHMENTS_PART_TABLE_NAME);
                qb.setProjectionMap(attachmentProjectionMap);
                break;
            case MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID:
                qb.setTables(ATTACHMENTS_PART_TABLE_NAME);
                qb.setProjectionMap(attachmentProjectionMap);
                qb.appendWhere("attachment_id=" + uri.getPathSegments().get(1));
                break;
            case MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID_PART_ID:
                String attachmentId = uri.getPathSegments().get(1);
                String partId = uri.getPathSegments().get(2);
                String partIdSelection = concatSelections("attachment_id=" + attachmentId,
                                                          MultimediaAttachmentColumns.AttachmentPart._ID + "=" + partId);
                qb.setTables(ATTACHMENTS_PART_TABLE_NAME);
                qb.setProjectionMap(attachmentProjectionMap);
                qb.appendWhere(partIdSelection);
                break;
            case MULTIMEDIA_UPLOAD:
                qb.setTables(UPLOAD_TABLE_NAME);
                qb.setProjectionMap(uploadProjectionMap);
                break;
            case MULTIMEDIA_UPLOAD_UPLOAD_ID:
                qb.setTables(UPLOAD_TABLE_NAME);
                qb.setProjectionMap(uploadProjectionMap);
                qb.appendWhere(MultimediaAttachmentColumns.Upload._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // The database is opened only after the URI has been validated, so an unknown URI throws
        // without touching it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Accepts only four URI kinds: the attachments collection, a single attachment, a single part
     * and a single upload. Draft, key, part-collection, parts-by-attachment and upload-collection
     * URIs throw IllegalArgumentException. As in delete(), path ids are ANDed with the caller's
     * where, and the request URI is notified whatever the count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String segment;
            
        switch (uriMatcher.match(uri))
        {
            case MULTIMEDIA_ATTACHMENT:
                count = db.update(DATABASE_NAME, values, where, whereArgs);
                break;
            case MULTIMEDIA_ATTACHMENT_ID:
                segment = uri.getPathSegments().get(1);
                count = db.update(DATABASE_NAME, values, 
                                  concatSelections(where, MultimediaAttachmentColumns.Attachment._ID + "=" + segment),
                                  whereArgs);
                break;
            case MULTIMEDIA_ATTACHMENT_PART_ATTACHMENT_ID_PART_ID:
                String attachmentId = uri.getPathSegments().get(1);
                String partId = uri.getPathSegments().get(2);
                count = db.update(ATTACHMENTS_PART_TABLE_NAME, values, 
                                  concatSelections(concatSelections(where, "attachment_id=" + attachmentId), MultimediaAttachmentColumns.AttachmentPart._ID + "=" + partId),
                                  whereArgs);
                break;
            case MULTIMEDIA_UPLOAD_UPLOAD_ID:
                segment = uri.getPathSegments().get(1);
                count = db.update(UPLOAD_TABLE_NAME, values, 
                                  concatSelections(where, MultimediaAttachmentColumns.Upload._ID + "=" + segment),
                                  whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
            
        getContext().getContentResolver().notifyChange(uri, null);
            
        return count;
    }
}
