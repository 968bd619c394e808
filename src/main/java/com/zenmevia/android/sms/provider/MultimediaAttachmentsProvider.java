/*
 * Exposes three SQLite tables (attachments, their parts, and upload records) as a content provider
 * addressed by URI patterns. Every call first matches the URI against the static UriMatcher, which
 * picks the table; for item URIs it also adds a WHERE clause built from path segments, and
 * concatSelections ANDs the caller's own selection with it. Queries go through SQLiteQueryBuilder
 * with per-table projection maps built from the nested column classes' PROJECTION arrays. Each
 * returned cursor watches the request URI, and writes notify the request URI or, for inserts, the
 * new row's URI.
 */
package com.zenmevia.android.sms.provider;

import android.content.ContentProvider;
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

import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.sms.util.DatabaseHelper;

import java.util.HashMap;

public class MultimediaAttachmentsProvider extends ContentProvider {

	public static final String AUTHORITY = "com.zenmevia.android.sms.provider.MultimediaAttachmentsProvider";

	private static final String TABLE_NAME = "multimedia_attachments";

	private static final String ATTACHMENT_TABLE_NAME = "multimedia_attachment_parts";

	private static final String UPLOAD_TABLE_NAME = "multimedia_uploads";

	// URI identifiers following UriMatcher's spec.
	private static final int MULTIMEDIA_ATTACHMENT_ALL = 1;

	private static final int MULTIMEDIA_ATTACHMENT_ID = 2;

	private static final int MULTIMEDIA_ATTACHMENT_DRAFT = 3;

	private static final int MULTIMEDIA_ATTACHMENT_KEY = 4;

	private static final int MULTIMEDIA_ATTACHMENT_PART_ALL = 5;

	private static final int MULTIMEDIA_ATTACHMENT_PART_ATT = 6;

	private static final int MULTIMEDIA_ATTACHMENT_PART_ID = 7;

	private static final int MULTIMEDIA_UPLOAD_ALL = 8;

	private static final int MULTIMEDIA_UPLOAD_ID = 9;

	/**
	 * In these patterns "#" matches one path segment made only of digits and "*" matches one
	 * segment of any text. Ids that later reach SQL from a "#" position are therefore digits only.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME,
				MULTIMEDIA_ATTACHMENT_ALL);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#",
				MULTIMEDIA_ATTACHMENT_ID);
		uriMatcher.addURI(AUTHORITY,
				TABLE_NAME + "/draft/#",
				MULTIMEDIA_ATTACHMENT_DRAFT);
		uriMatcher.addURI(AUTHORITY,
				TABLE_NAME + "/key/*",
				MULTIMEDIA_ATTACHMENT_KEY);
		uriMatcher.addURI(AUTHORITY,
				ATTACHMENT_TABLE_NAME,
				MULTIMEDIA_ATTACHMENT_PART_ALL);
		uriMatcher.addURI(AUTHORITY,
				ATTACHMENT_TABLE_NAME + "/#",
				MULTIMEDIA_ATTACHMENT_PART_ATT);
		// Two numbers: segment 1 is the parent attachment id and segment 2 is the part's own row
		// id, e.g. .../multimedia_attachment_parts/5/9.
		uriMatcher.addURI(AUTHORITY,
				ATTACHMENT_TABLE_NAME + "/#/#",
				MULTIMEDIA_ATTACHMENT_PART_ID);
		uriMatcher.addURI(AUTHORITY, UPLOAD_TABLE_NAME,
				MULTIMEDIA_UPLOAD_ALL);
		uriMatcher.addURI(AUTHORITY, UPLOAD_TABLE_NAME + "/#", MULTIMEDIA_UPLOAD_ID);
	}

	/**
	 * Identity map over the PROJECTION columns. SQLiteQueryBuilder rejects any requested column
	 * missing from its projection map, so a new column must be added to PROJECTION before it can
	 * be queried.
	 */
	private static HashMap<String, String> projectionMap;
	static {
		projectionMap = new HashMap<String, String>();
		for (String column : MultimediaAttachmentColumns.Attachment.PROJECTION) {
			projectionMap.put(column, column);
		}
	}

	private static HashMap<String, String> attachmentProjectionMap;
	static {
		attachmentProjectionMap = new HashMap<String, String>();
		for (String column : MultimediaAttachmentColumns.AttachmentPart.PROJECTION) {
			attachmentProjectionMap.put(column, column);
		}
	}

	private static HashMap<String, String> uploadProjectionMap;
	static {
		uploadProjectionMap = new HashMap<String, String>();
		for (String column : MultimediaAttachmentColumns.Upload.PROJECTION) {
			uploadProjectionMap.put(column, column);
		}
	}

	/**
	 * Shared helper obtained in onCreate; every query, insert, update and delete opens its
	 * database through it.
	 */
	private DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Uses the process-wide helper instance rather than building a new one per provider.
		this.dbHelper = DatabaseHelper.getInstance(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;
		// DRAFT and KEY return the item type of attachments, and the parent-scoped part URI
		// returns the directory type of parts. Unmatched URIs throw.
		switch (uriMatcher.match(uri)) {
			case MULTIMEDIA_ATTACHMENT_ALL:
				contentType = MultimediaAttachmentColumns.Attachment.CONTENT_DIR_TYPE;
				break;
			case MULTIMEDIA_ATTACHMENT_ID:
				contentType = MultimediaAttachmentColumns.Attachment.CONTENT_ITEM_TYPE;
				break;
			case MULTIMEDIA_ATTACHMENT_DRAFT:
				contentType = MultimediaAttachmentColumns.Attachment.CONTENT_ITEM_TYPE;
				break;
			case MULTIMEDIA_ATTACHMENT_KEY:
				contentType = MultimediaAttachmentColumns.Attachment.CONTENT_ITEM_TYPE;
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ALL:
				contentType = MultimediaAttachmentColumns.AttachmentPart.CONTENT_DIR_TYPE;
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ATT:
				contentType = MultimediaAttachmentColumns.AttachmentPart.CONTENT_DIR_TYPE;
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ID:
				contentType = MultimediaAttachmentColumns.AttachmentPart.CONTENT_ITEM_TYPE;
				break;
			case MULTIMEDIA_UPLOAD_ALL:
				contentType = MultimediaAttachmentColumns.Upload.CONTENT_DIR_TYPE;
				break;
			case MULTIMEDIA_UPLOAD_ID:
				contentType = MultimediaAttachmentColumns.Upload.CONTENT_ITEM_TYPE;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return contentType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String orderBy;
		String where;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
			case MULTIMEDIA_ATTACHMENT_ALL:
				queryBuilder.setTables(TABLE_NAME);
				queryBuilder.setProjectionMap(projectionMap);
				break;
			case MULTIMEDIA_ATTACHMENT_ID:
				queryBuilder.setTables(TABLE_NAME);
				queryBuilder.setProjectionMap(projectionMap);
				// Segment 0 is the table name, so get(1) is the numeric row id that "#" matched.
				queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			// Segment 2 (after "draft") is the conversation id. Only rows whose type equals the
			// draft type id are returned.
			case MULTIMEDIA_ATTACHMENT_DRAFT:
				where = concatSelections("conversation_id=" + uri.getPathSegments().get(2), "type=" + MultimediaAttachment.Type.DRAFT.id);
				queryBuilder.setTables(TABLE_NAME);
				queryBuilder.setProjectionMap(projectionMap);
				queryBuilder.appendWhere(where);
				break;
			// The key segment came from "*" and may hold any text, so sqlEscapeString wraps it in
			// single quotes and doubles embedded quotes. Draft rows are excluded, the inverse of
			// the draft case.
			case MULTIMEDIA_ATTACHMENT_KEY:
				where = concatSelections("attachment_key=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)), "type!=" + MultimediaAttachment.Type.DRAFT.id);
				queryBuilder.setTables(TABLE_NAME);
				queryBuilder.setProjectionMap(projectionMap);
				queryBuilder.appendWhere(where);
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ALL:
				queryBuilder.setTables(ATTACHMENT_TABLE_NAME);
				queryBuilder.setProjectionMap(attachmentProjectionMap);
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ATT:
				queryBuilder.setTables(ATTACHMENT_TABLE_NAME);
				queryBuilder.setProjectionMap(attachmentProjectionMap);
				queryBuilder.appendWhere("attachment_id=" + uri.getPathSegments().get(1));
				break;
			// Both ids come from the URI: .../multimedia_attachment_parts/5/9 becomes
			// "(attachment_id=5) AND (_id=9)".
			case MULTIMEDIA_ATTACHMENT_PART_ID:
				where = concatSelections("attachment_id=" + uri.getPathSegments().get(1), "_id=" + uri.getPathSegments().get(2));
				queryBuilder.setTables(ATTACHMENT_TABLE_NAME);
				queryBuilder.setProjectionMap(attachmentProjectionMap);
				queryBuilder.appendWhere(where);
				break;
			case MULTIMEDIA_UPLOAD_ALL:
				queryBuilder.setTables(UPLOAD_TABLE_NAME);
				queryBuilder.setProjectionMap(uploadProjectionMap);
				break;
			case MULTIMEDIA_UPLOAD_ID:
				queryBuilder.setTables(UPLOAD_TABLE_NAME);
				queryBuilder.setProjectionMap(uploadProjectionMap);
				queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The caller's order is passed through unchanged. When it is null, no ORDER BY is added
		// and SQLite's row order applies.
		orderBy = sortOrder;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The caller's selection and arguments are combined by the builder with the WHERE appended
		// above; group-by and having are not used.
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Lets observers of this URI be told when it changes, e.g. by the notifyChange calls in
		// the write methods.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri retUri = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = 0;

		// Only directory URIs accept inserts for attachments and uploads, and only the
		// parent-scoped part URI for parts. Item, draft and key URIs throw.
		switch (uriMatcher.match(uri)) {
			case MULTIMEDIA_ATTACHMENT_ALL:
				rowId = db.insert(TABLE_NAME, null, values);
				// SQLiteDatabase.insert returns -1 on failure, so anything not positive is turned
				// into an exception instead of a null return.
				if (rowId > 0) {
					retUri = ContentUris.withAppendedId(MultimediaAttachmentColumns.Attachment.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(retUri, null);
				} else {
					throw new IllegalArgumentException("Insert of attachment failed: " + uri);
				}
				break;
			// The attachment id in the URI is not read. The parent id must be present in values
			// under attachment_id, or the insert throws before touching the database.
			case MULTIMEDIA_ATTACHMENT_PART_ATT:
				Long msgId = values.getAsLong(MultimediaAttachmentColumns.AttachmentPart.ATTACHMENT_ID);
				if (msgId == null) {
					throw new IllegalArgumentException("Insert of attachment part failed: " + uri);
				}

				rowId = db.insert(ATTACHMENT_TABLE_NAME, null, values);
				if (rowId > 0) {
					Uri mmsUri = ContentUris.withAppendedId(MultimediaAttachmentColumns.AttachmentPart.CONTENT_URI, msgId);
					retUri = ContentUris.withAppendedId(mmsUri, rowId);
					getContext().getContentResolver().notifyChange(retUri, null);
				} else {
					throw new IllegalArgumentException("Insert of attachment part failed: " + uri);
				}
				break;
			case MULTIMEDIA_UPLOAD_ALL:
				rowId = db.insert(UPLOAD_TABLE_NAME, null, values);
				if (rowId > 0) {
					retUri = ContentUris.withAppendedId(MultimediaAttachmentColumns.Upload.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(retUri, null);
				} else {
					throw new IllegalArgumentException("Insert of upload failed: " + uri);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return retUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Only single-row URIs can be updated; directory, draft, key and parent-scoped part URIs
		// throw.
		switch (uriMatcher.match(uri)) {
			case MULTIMEDIA_ATTACHMENT_ID:
				// For example, selection "complete=0" on .../multimedia_attachments/7 becomes
				// "(complete=0) AND (_id=7)". The caller's selectionArgs still bind only to its
				// own placeholders.
				selection = concatSelections(selection, "_id=" + uri.getPathSegments().get(1));
				count = db.update(TABLE_NAME, values, selection, selectionArgs);
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ID:
				// Both constraints are appended in turn, so the final clause is nested: "((caller)
				// AND (attachment_id=5)) AND (_id=9)".
				selection = concatSelections(selection, "attachment_id=" + uri.getPathSegments().get(1));
				selection = concatSelections(selection, "_id=" + uri.getPathSegments().get(2));
				count = db.update(ATTACHMENT_TABLE_NAME, values, selection, selectionArgs);
				break;
			case MULTIMEDIA_UPLOAD_ID:
				selection = concatSelections(selection, "_id=" + uri.getPathSegments().get(1));
				count = db.update(UPLOAD_TABLE_NAME, values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified on the request URI even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Directory and item URIs of all three tables are accepted. Draft and key URIs fall to the
		// default and throw.
		switch (uriMatcher.match(uri)) {
			case MULTIMEDIA_ATTACHMENT_ALL:
				// With a null or empty selection, SQLiteDatabase.delete removes every row of the
				// table.
				count = db.delete(TABLE_NAME, selection, selectionArgs);
				break;
			case MULTIMEDIA_ATTACHMENT_ID:
				selection = concatSelections(selection, "_id=" + uri.getPathSegments().get(1));
				count = db.delete(TABLE_NAME, selection, selectionArgs);
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ALL:
				count = db.delete(ATTACHMENT_TABLE_NAME, selection, selectionArgs);
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ATT:
				// Removes all parts belonging to one attachment, optionally narrowed further by
				// the caller's selection.
				selection = concatSelections(selection, "attachment_id=" + uri.getPathSegments().get(1));
				count = db.delete(ATTACHMENT_TABLE_NAME, selection, selectionArgs);
				break;
			case MULTIMEDIA_ATTACHMENT_PART_ID:
				selection = concatSelections(selection, "attachment_id=" + uri.getPathSegments().get(1));
				selection = concatSelections(selection, "_id=" + uri.getPathSegments().get(2));
				count = db.delete(ATTACHMENT_TABLE_NAME, selection, selectionArgs);
				break;
			case MULTIMEDIA_UPLOAD_ALL:
				count = db.delete(UPLOAD_TABLE_NAME, selection, selectionArgs);
				break;
			case MULTIMEDIA_UPLOAD_ID:
				selection = concatSelections(selection, "_id=" + uri.getPathSegments().get(1));
				count = db.delete(UPLOAD_TABLE_NAME, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// As in update, the notification is sent on the request URI regardless of how many rows
		// were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Joins two WHERE fragments with AND, wrapping each in parentheses so an OR inside either side
	 * cannot bind across them. When one side is null or empty the other is returned unchanged;
	 * with both empty the result is the second argument, which may be null, meaning no filter.
	 */
	private static String concatSelections(String selection1, String selection2) {
		if (TextUtils.isEmpty(selection1)) {
			return selection2;
		} else if (TextUtils.isEmpty(selection2)) {
			return selection1;
		} else {
			return "(" + selection1 + ") AND (" + selection2 + ")";
		}
	}

	/**
	 * Public constants for callers: base URIs, MIME types and column names for each table. Each
	 * nested class implements BaseColumns to supply the _ID column.
	 */
	public static final class MultimediaAttachmentColumns {

		public static final class Attachment implements BaseColumns {

			public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

			/**
			 * Callers append a conversation id to reach the "/draft/#" pattern used by query.
			 */
			public static final Uri DRAFT_URI = Uri
					.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/draft");

			public static final Uri KEY_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/key");

			public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.androidsms.multimedia.attachment";

			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.multimedia.attachment";

			public static final String CONVERSATION_ID = "conversation_id";

			public static final String MESSAGE_ID = "message_id";

			public static final String CARRIER = "carrier";

			public static final String ATTACHMENT_KEY = "attachment_key";

			public static final String TYPE = "type";

			public static final String ERROR_CODE = "error_code";

			public static final String COMPLETE = "complete";

			/**
			 * Source of projectionMap; lists the only columns a query on the attachment table may
			 * request.
			 */
			public static final String[] PROJECTION = new String[] { _ID, CONVERSATION_ID, MESSAGE_ID, CARRIER, ATTACHMENT_KEY, TYPE, ERROR_CODE, COMPLETE };

		}

		public static final class AttachmentPart implements BaseColumns {

			/**
			 * Part inserts go to this URI with the parent attachment id appended. The returned URI
			 * adds the new row id after it.
			 */
			public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ATTACHMENT_TABLE_NAME);

			public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.androidsms.multimedia.attachment.part";

			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.multimedia.attachment.part";

			public static final String ATTACHMENT_ID = "attachment_id";

			public static final String PART_ID = "part_id";

			public static final String TYPE = "type";

			public static final String FILE_NAME = "file_name";

			public static final String PREVIEW_SIZE = "preview_size";

			public static final String FILE_SIZE = "file_size";

			public static final String MIME_TYPE = "mime_type";

			public static final String PREVIEW_URI = "preview_uri";

			public static final String DATA_URI = "data_uri";

			public static final String PREVIEW_UPLOAD_ID = "preview_upload_id";

			public static final String UPLOAD_ID = "upload_id";

			public static final String UPLOADED = "uploaded";

			public static final String PREVIEW_URL = "preview_url";

			public static final String DATA_URL = "data_url";

			public static final String COMPLETE = "complete";

			public static final String ERROR_CODE = "error_code";

			/**
			 * Source of attachmentProjectionMap; a part column absent here cannot be queried.
			 */
			public static final String[] PROJECTION = new String[] { _ID, ATTACHMENT_ID, PART_ID, TYPE, FILE_NAME, PREVIEW_SIZE, FILE_SIZE, MIME_TYPE, PREVIEW_URI, DATA_URI, PREVIEW_UPLOAD_ID, UPLOAD_ID, UPLOADED, PREVIEW_URL, DATA_URL, COMPLETE, ERROR_CODE };

		}

		public static final class Upload implements BaseColumns {

			/**
			 * Inserts use this URI directly, and the new row id is appended to it in the returned
			 * URI.
			 */
			public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + UPLOAD_TABLE_NAME);

			public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.androidsms.multimedia.upload";

			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.multimedia.upload";

			public static final String AWS_ACCESS_KEY_ID = "aws_access_key_id";

			public static final String BUCKET_NAME = "bucket_name";

			public static final String KEY = "key";

			public static final String ACL = "acl";

			public static final String CONTENT_TYPE = "content_type";

			public static final String CONTENT_DISPOSITION = "content_disposition";

			public static final String STORAGE_CLASS = "storage_class";

			public static final String POLICY = "policy";

			public static final String SIGNATURE = "signature";

			/**
			 * Source of uploadProjectionMap, limiting the columns a query on the upload table may
			 * return.
			 */
			public static final String[] PROJECTION = new String[] { _ID, AWS_ACCESS_KEY_ID, BUCKET_NAME, KEY, ACL, CONTENT_TYPE, CONTENT_DISPOSITION, STORAGE_CLASS, POLICY, SIGNATURE };

		}
	}

}
