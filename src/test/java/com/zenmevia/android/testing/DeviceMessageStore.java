package com.zenmevia.android.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's telephony provider (authorities sms, mms and mms-sms), which the host
 * (Robolectric) lacks: the SMS and MMS tables, threads with their canonical addresses, the
 * threadID lookup that creates a thread, the conversation views over both tables and the MMS
 * transactions still pending (content://mms-sms/pending, filled by the device's triggers), in an
 * in-memory SQLite database. Selections are wrapped in brackets as the device's provider does.
 */
public class DeviceMessageStore extends ContentProvider {

  private static final String[] SCHEMA = {
      "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
          + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
          + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
          + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
          + " creator TEXT)",
      "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
          + " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER,"
          + " ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER,"
          + " rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
          + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER,"
          + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT, text_only INTEGER DEFAULT 0)",
      "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
          + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
      "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER,"
          + " charset INTEGER)",
      "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
      "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT, archived INTEGER DEFAULT 0)",
      // the MMS transactions still to do: the device's triggers add one for a notification or read
      // report stored and drop it with its message
      "CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER, msg_id INTEGER, msg_type INTEGER,"
          + " err_type INTEGER DEFAULT 0, err_code INTEGER DEFAULT 0, retry_index INTEGER DEFAULT 0,"
          + " due_time INTEGER DEFAULT 0, last_try INTEGER DEFAULT 0)",
      "CREATE TRIGGER insert_mms_pending_on_insert AFTER INSERT ON pdu WHEN new.m_type=130 OR new.m_type=135"
          + " BEGIN INSERT INTO pending_msgs (proto_type, msg_id, msg_type) VALUES (1, new._id, new.m_type); END",
      "CREATE TRIGGER delete_mms_pending_on_delete AFTER DELETE ON pdu"
          + " BEGIN DELETE FROM pending_msgs WHERE msg_id=old._id; END",
      "CREATE VIEW mms_sms AS SELECT 'sms' AS transport_type, _id, thread_id, date AS normalized_date, date, read,"
          + " seen, locked, address, type, body, person, status, NULL AS msg_box, NULL AS m_type, subject AS sub,"
          + " NULL AS sub_cs, NULL AS d_rpt, NULL AS st, NULL AS resp_st, NULL AS m_size, date_sent, error_code,"
          + " sub_id FROM sms UNION ALL SELECT 'mms', _id, thread_id, date * 1000, date, read, seen, locked, NULL,"
          + " NULL, NULL, NULL, NULL, msg_box, m_type, sub, sub_cs, d_rpt, st, resp_st, m_size, date_sent, 0, sub_id"
          + " FROM pdu",
      "CREATE VIEW conversations AS SELECT t._id AS _id, t.recipient_ids AS recipient_ids, t.archived AS archived,"
          + " COALESCE((SELECT MAX(normalized_date) FROM mms_sms m WHERE m.thread_id = t._id), 0) AS date,"
          + " (SELECT COUNT(*) FROM mms_sms m WHERE m.thread_id = t._id) AS message_count,"
          + " (SELECT COALESCE(body, sub) FROM mms_sms m WHERE m.thread_id = t._id ORDER BY normalized_date DESC"
          + " LIMIT 1) AS snippet, 0 AS snippet_cs,"
          + " NOT EXISTS (SELECT 1 FROM mms_sms m WHERE m.thread_id = t._id AND m.read = 0) AS read,"
          + " 0 AS has_attachment, 0 AS error, 0 AS type FROM threads t"
  };

  private static final String[] SMS_BOXES = {"all", "inbox", "sent", "draft", "outbox", "failed", "queued"};
  private static final String[] MMS_BOXES = {"all", "inbox", "sent", "drafts", "outbox"};

  private SQLiteDatabase db;

  /** Registers a new, empty store for the test that calls it. */
  public static DeviceMessageStore install() {
    ProviderInfo info = new ProviderInfo();
    info.authority = "sms;mms;mms-sms";
    return Robolectric.buildContentProvider(DeviceMessageStore.class).create(info).get();
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    for (String sql : SCHEMA) {
      db.execSQL(sql);
    }
    return true;
  }

  /** The table or view a URI reads, with the condition its path adds. */
  private static final class Target {
    String table;
    String where;
    String box;

    Target(String table, String where) {
      this.table = table;
      this.where = where;
    }
  }

  private Target target(Uri uri) {
    List<String> path = uri.getPathSegments();
    String first = path.isEmpty() ? "" : path.get(0);
    String second = path.size() > 1 ? path.get(1) : null;
    switch (uri.getAuthority()) {
      case "sms":
        if (path.isEmpty()) {
          return new Target("sms", null);
        }
        if (TextUtils.isDigitsOnly(first)) {
          return new Target("sms", "_id=" + first);
        }
        if (first.equals("conversations")) {
          return new Target("sms", second == null ? null : "thread_id=" + Long.parseLong(second));
        }
        int type = indexOf(SMS_BOXES, first);
        Target sms = new Target("sms", type > 0 ? "type=" + type : null);
        if (second != null) {
          sms.where = "_id=" + Long.parseLong(second);
        }
        sms.box = type > 0 ? String.valueOf(type) : null;
        return sms;
      case "mms":
        if (path.isEmpty()) {
          return new Target("pdu", null);
        }
        if (first.equals("part")) {
          return new Target("part", second == null ? null : "_id=" + Long.parseLong(second));
        }
        if (TextUtils.isDigitsOnly(first)) {
          if ("part".equals(second)) {
            return new Target("part", "mid=" + first);
          }
          if ("addr".equals(second)) {
            return new Target("addr", "msg_id=" + first);
          }
          return new Target("pdu", "_id=" + first);
        }
        int msgBox = indexOf(MMS_BOXES, first);
        Target mms = new Target("pdu", msgBox > 0 ? "msg_box=" + msgBox : null);
        if (second != null) {
          mms.where = "_id=" + Long.parseLong(second);
        }
        mms.box = msgBox > 0 ? String.valueOf(msgBox) : null;
        return mms;
      default:
        if (first.equals("conversations")) {
          if (second == null) {
            return new Target("conversations", null);
          }
          return new Target("mms_sms", "thread_id=" + Long.parseLong(second));
        }
        if (first.equals("canonical-addresses")) {
          return new Target("canonical_addresses", null);
        }
        if (first.equals("pending") && second == null) {
          return new Target("pending_msgs", null);
        }
        if (first.equals("canonical-address")) {
          return new Target("canonical_addresses", "_id=" + Long.parseLong(second));
        }
        throw new IllegalArgumentException("unknown URI " + uri);
    }
  }

  private static int indexOf(String[] names, String name) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }

  private static String where(String pathWhere, String selection) {
    if (TextUtils.isEmpty(selection)) {
      return pathWhere;
    }
    return pathWhere == null ? "(" + selection + ")" : pathWhere + " AND (" + selection + ")";
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    List<String> path = uri.getPathSegments();
    if ("mms-sms".equals(uri.getAuthority()) && !path.isEmpty() && path.get(0).equals("threadID")) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
      cursor.addRow(new Object[] {threadId(uri.getQueryParameters("recipient"))});
      return cursor;
    }
    Target target = target(uri);
    if (projection == null && target.table.equals("canonical_addresses") && target.where != null) {
      projection = new String[] {"address"};
    }
    String where = where(target.where, selection);
    String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + target.table
        + (where == null ? "" : " WHERE " + where) + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
    Cursor cursor = db.rawQuery(sql, selectionArgs);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /** The thread of these recipients, made with their canonical addresses when there is none. */
  private long threadId(List<String> recipients) {
    TreeSet<Long> ids = new TreeSet<>();
    for (String address : recipients) {
      ids.add(canonicalId(address));
    }
    String recipientIds = TextUtils.join(" ", ids);
    try (Cursor cursor = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", new String[] {recipientIds})) {
      if (cursor.moveToFirst()) {
        return cursor.getLong(0);
      }
    }
    ContentValues values = new ContentValues();
    values.put("recipient_ids", recipientIds);
    return db.insert("threads", null, values);
  }

  private long canonicalId(String address) {
    try (Cursor cursor = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address=?", new String[] {address})) {
      if (cursor.moveToFirst()) {
        return cursor.getLong(0);
      }
    }
    ContentValues values = new ContentValues();
    values.put("address", address);
    return db.insert("canonical_addresses", null, values);
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    Target target = target(uri);
    values = new ContentValues(values);
    List<String> path = uri.getPathSegments();
    Uri result;
    if (target.table.equals("sms")) {
      if (target.box != null && !values.containsKey("type")) {
        values.put("type", Integer.parseInt(target.box));
      }
      Long thread = values.getAsLong("thread_id");
      if ((thread == null || thread <= 0) && values.getAsString("address") != null) {
        List<String> recipients = new ArrayList<>();
        recipients.add(values.getAsString("address"));
        values.put("thread_id", threadId(recipients));
      }
      result = ContentUris.withAppendedId(Uri.parse("content://sms"), db.insertOrThrow("sms", null, values));
    } else if (target.table.equals("pdu")) {
      if (target.box != null && !values.containsKey("msg_box")) {
        values.put("msg_box", Integer.parseInt(target.box));
      }
      result = ContentUris.withAppendedId(Uri.parse("content://mms"), db.insertOrThrow("pdu", null, values));
    } else if (target.table.equals("part")) {
      values.put("mid", Long.parseLong(path.get(0)));
      result = ContentUris.withAppendedId(Uri.parse("content://mms/part"), db.insertOrThrow("part", null, values));
    } else if (target.table.equals("addr")) {
      values.put("msg_id", Long.parseLong(path.get(0)));
      result = ContentUris.withAppendedId(uri, db.insertOrThrow("addr", null, values));
    } else {
      throw new IllegalArgumentException("no insert into " + uri);
    }
    changed(result);
    return result;
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Target target = target(uri);
    int count;
    if (target.table.equals("mms_sms")) {
      count = db.update("sms", values, where(target.where, selection), selectionArgs)
          + db.update("pdu", values, where(target.where, selection), selectionArgs);
    } else if (target.table.equals("conversations")) {
      throw new IllegalArgumentException("no update of " + uri);
    } else {
      count = db.update(target.table, values, where(target.where, selection), selectionArgs);
    }
    if (count > 0) {
      changed(uri);
    }
    return count;
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    List<String> path = uri.getPathSegments();
    int count;
    if ("mms-sms".equals(uri.getAuthority()) && path.size() > 1 && path.get(1).equals("obsolete")) {
      count = 0;
    } else {
      Target target = target(uri);
      if (target.table.equals("mms_sms")) {
        count = db.delete("sms", where(target.where, selection), selectionArgs)
            + db.delete("pdu", where(target.where, selection), selectionArgs);
      } else if (target.table.equals("conversations")) {
        count = db.delete("sms", selection, selectionArgs) + db.delete("pdu", selection, selectionArgs);
      } else {
        count = db.delete(target.table, where(target.where, selection), selectionArgs);
      }
    }
    // as the device does, a thread goes with its last message
    db.delete("threads", "_id NOT IN (SELECT thread_id FROM mms_sms WHERE thread_id IS NOT NULL)", null);
    if (count > 0) {
      changed(uri);
    }
    return count;
  }

  private void changed(Uri uri) {
    getContext().getContentResolver().notifyChange(uri, null);
    getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
