/*
 * Implements the telephony message store over an in-memory SQLite database, so tests can run the
 * app's SMS and MMS code against real rows. Routing works on the URI's authority and first path
 * segments: each query, insert, update and delete picks a table and a base selection, and and()
 * joins that selection with the caller's. Every write that can touch a thread collects the thread
 * ids involved and passes them to updateThread, which recomputes the thread row from its messages
 * or drops it. threadId finds or makes a thread for a set of recipients through
 * canonical_addresses. A store exists only after install or installNewPhone, and each call builds
 * a new database.
 */
package com.zenmevia.android.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's message store (the system telephony provider, authorities sms, mms
 * and mms-sms), which Robolectric does not have: SMS, MMS with parts and addresses, threads by
 * recipients with their count, date, snippet and read state, canonical addresses, and the
 * per-thread message list that mixes SMS and MMS, and the MMS transactions still pending
 * (content://mms-sms/pending; on a new phone's store filled by the device's triggers too). Kept
 * in a database of its own per test. Selections are wrapped in brackets as the device's provider
 * does.
 */
public class MessageStoreProvider extends ContentProvider {

  /**
   * Column definitions of the sms table after its _id; they are joined into the CREATE TABLE, so a
   * new column goes here with its type and any default.
   */
  private static final String[] SMS_COLUMNS = {"thread_id INTEGER", "address TEXT", "person INTEGER",
      "date INTEGER", "date_sent INTEGER DEFAULT 0", "protocol INTEGER", "read INTEGER DEFAULT 0",
      "status INTEGER DEFAULT -1", "type INTEGER", "reply_path_present INTEGER", "subject TEXT", "body TEXT",
      "service_center TEXT", "locked INTEGER DEFAULT 0", "sub_id INTEGER DEFAULT -1", "error_code INTEGER DEFAULT 0",
      "creator TEXT", "seen INTEGER DEFAULT 0"};

  /**
   * Column definitions of the pdu table, which holds the MMS messages, joined into its CREATE
   * TABLE the same way.
   */
  private static final String[] MMS_COLUMNS = {"thread_id INTEGER", "date INTEGER", "date_sent INTEGER DEFAULT 0",
      "msg_box INTEGER", "read INTEGER DEFAULT 0", "seen INTEGER DEFAULT 0", "text_only INTEGER DEFAULT 0",
      "m_id TEXT", "sub TEXT", "sub_cs INTEGER", "ct_t TEXT", "ct_l TEXT", "exp INTEGER", "m_cls TEXT",
      "m_type INTEGER", "v INTEGER", "m_size INTEGER", "pri INTEGER", "rr INTEGER", "rpt_a INTEGER",
      "resp_st INTEGER", "st INTEGER", "tr_id TEXT", "retr_st INTEGER", "retr_txt TEXT", "retr_txt_cs INTEGER",
      "read_status INTEGER", "ct_cls INTEGER", "resp_txt TEXT", "d_tm INTEGER", "d_rpt INTEGER",
      "locked INTEGER DEFAULT 0", "sub_id INTEGER DEFAULT -1", "creator TEXT"};

  /** Ids go on from one test's store to the next, as they grow on a device, so no id is used twice. */
  private static long firstId = 1;

  /** Whether the store being installed is a new phone's (see installNewPhone). */
  private static boolean newPhone;

  /**
   * In-memory database belonging to this provider instance alone.
   */
  private SQLiteDatabase db;

  /**
   * Directory for MMS part data; insert gives each non-text part a file path here.
   */
  private File partDirectory;

  /** Puts the store on the test's device, under the authorities the system's provider has. */
  public static MessageStoreProvider install() {
    // Set before create, because onCreate runs inside it and reads the flag.
    newPhone = false;
    return create();
  }

  /**
   * Puts the store on the test's device as a new phone's: its rows numbered from 1 (the first
   * thread is 1), and the device's triggers keeping the pending MMS transactions.
   */
  public static MessageStoreProvider installNewPhone() {
    newPhone = true;
    return create();
  }

  private static MessageStoreProvider create() {
    ProviderInfo info = new ProviderInfo();
    // Semicolons separate authorities, so one provider serves all three.
    info.authority = "sms;mms;mms-sms";
    return Robolectric.buildContentProvider(MessageStoreProvider.class).create(info).get();
  }

  @Override
  public boolean onCreate() {
    // A null path makes an in-memory database.
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(", ", SMS_COLUMNS) + ")");
    db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(", ", MMS_COLUMNS) + ")");
    db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
        + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
    db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
        + " address TEXT, type INTEGER, charset INTEGER)");
    db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
    db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
        + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
        + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
        + " has_attachment INTEGER DEFAULT 0)");
    db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, proto_type INTEGER, msg_id INTEGER,"
        + " msg_type INTEGER, err_type INTEGER DEFAULT 0, err_code INTEGER DEFAULT 0, retry_index INTEGER DEFAULT 0,"
        + " due_time INTEGER DEFAULT 0, pending_sub_id INTEGER DEFAULT 0, last_try INTEGER DEFAULT 0)");
    if (newPhone) {
      // the device's triggers add a pending transaction for a notification or read report stored and
      // drop it with its message
      db.execSQL("CREATE TRIGGER insert_mms_pending_on_insert AFTER INSERT ON pdu"
          + " WHEN new.m_type=130 OR new.m_type=135"
          + " BEGIN INSERT INTO pending_msgs (proto_type, msg_id, msg_type) VALUES (1, new._id, new.m_type); END");
      db.execSQL("CREATE TRIGGER delete_mms_pending_on_delete AFTER DELETE ON pdu"
          + " BEGIN DELETE FROM pending_msgs WHERE msg_id=old._id; END");
    } else {
      // The tables must exist first, because sqlite_sequence appears only once an AUTOINCREMENT
      // table has been made. Seeding seq with firstId makes the next id firstId + 1, so the first
      // store numbers rows from 2 and the next from 100002; ids stay distinct across tests while a
      // store holds fewer than 100000 rows per table.
      for (String table : new String[] {"sms", "pdu", "part", "addr", "canonical_addresses", "threads"}) {
        db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('" + table + "', " + firstId + ")");
      }
      // Moves the base on for the next store. pending_msgs is not seeded, so its ids start at 1 in
      // every store.
      firstId += 100000;
    }
    // Created under the context's cache directory; mkdirs leaves an existing directory as it is.
    partDirectory = new File(getContext().getCacheDir(), "message-store-parts");
    partDirectory.mkdirs();
    return true;
  }

  // --- queries

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    Cursor cursor = queryStore(uri, projection, selection, selectionArgs, sortOrder);
    // Registers the cursor for the URI it was read from, so a notifyChange on that URI reaches
    // this cursor's observers.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  private Cursor queryStore(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    List<String> path = uri.getPathSegments();
    String first = path.isEmpty() ? null : path.get(0);
    switch (uri.getAuthority()) {
      case "sms":
        // sms/<id> reads one message. The id must be digits only, so a negative or non-numeric
        // segment falls through to the box rules.
        if (first != null && isNumber(first)) {
          return select("sms", projection, and("_id=" + first, selection), selectionArgs, sortOrder);
        }
        // sms/conversations/<thread> reads that thread's SMS; a non-numeric thread throws
        // NumberFormatException.
        if ("conversations".equals(first) && path.size() == 2) {
          return select("sms", projection, and("thread_id=" + Long.parseLong(path.get(1)), selection), selectionArgs, sortOrder);
        }
        // Any other first segment is taken as a box name. An unknown name, or none, adds no type
        // filter, and the default order is newest first.
        return select("sms", projection, and(smsBoxSelection(first), selection), selectionArgs,
            sortOrder == null ? "date DESC" : sortOrder);
      case "mms":
        // mms/<id>/part reads the message's parts by mid; any other second segment, addr included,
        // reads the message's addresses by msg_id.
        if (first != null && isNumber(first) && path.size() == 2) {
          String table = "part".equals(path.get(1)) ? "part" : "addr";
          return select(table, projection, and(("part".equals(table) ? "mid=" : "msg_id=") + first, selection),
              selectionArgs, sortOrder);
        }
        // mms/part lists all parts, and mms/part/<id> reads one.
        if ("part".equals(first)) {
          return select("part", projection, and(path.size() == 2 ? "_id=" + Long.parseLong(path.get(1)) : null, selection),
              selectionArgs, sortOrder);
        }
        // mms/<id> and mms/<box>/<id> read one message, taking the last segment as the id:
        // mms/inbox/5 reads _id 5 with no box filter.
        if (first != null && (isNumber(first) || path.size() == 2 && isNumber(path.get(1)))) {
          return select("pdu", projection, and("_id=" + path.get(path.size() - 1), selection), selectionArgs, sortOrder);
        }
        // mms or mms/<box> reads all messages or those in that msg_box, newest first.
        return select("pdu", projection, and(mmsBoxSelection(first), selection), selectionArgs,
            sortOrder == null ? "date DESC" : sortOrder);
      default:
        return queryMmsSms(uri, path, projection, selection, selectionArgs, sortOrder);
    }
  }

  private Cursor queryMmsSms(Uri uri, List<String> path, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    String first = path.isEmpty() ? "" : path.get(0);
    if (first.equals("threadID")) {
      List<String> recipients = uri.getQueryParameters("recipient");
      // Answers a one-row cursor whose _id is the thread of the recipients. threadId makes the
      // thread and its canonical addresses when they are missing, so this read can write.
      return db.rawQuery("SELECT " + threadId(recipients.toArray(new String[0])) + " AS _id", null);
    }
    if (first.equals("pending")) {
      // and(null, selection) brackets the caller's selection on its own.
      return select("pending_msgs", projection, and(null, selection), selectionArgs, sortOrder);
    }
    if (first.equals("canonical-addresses")) {
      return select("canonical_addresses", projection, and(null, selection), selectionArgs, sortOrder);
    }
    if (first.equals("canonical-address") && path.size() == 2) {
      // the device's store answers one address with the address column alone
      return select("canonical_addresses", projection == null ? new String[] {"address"} : projection, and("_id=" + Long.parseLong(path.get(1)), selection),
          selectionArgs, sortOrder);
    }
    if (first.equals("conversations") && path.size() == 2 && isNumber(path.get(1))) {
      long thread = Long.parseLong(path.get(1));
      // Mixes both transports into one list and leaves drafts out (sms type 3, mms msg_box 3).
      // Both arms of the UNION ALL must list the same number of columns in the same order, so a
      // column added to one arm needs a NULL in the other. MMS dates are seconds, so
      // normalized_date multiplies them by 1000 to sort with SMS milliseconds: 1000 s becomes
      // 1000000.
      String messages = "SELECT 'sms' AS transport_type, _id, thread_id, date AS normalized_date, date, date_sent, read,"
          + " seen, locked, address, type, body, person, status, sub_id, error_code, NULL AS msg_box, NULL AS m_type,"
          + " NULL AS sub, NULL AS sub_cs, NULL AS d_rpt, NULL AS st, NULL AS resp_st, NULL AS m_size, NULL AS m_id,"
          + " NULL AS ct_t, NULL AS tr_id FROM sms WHERE thread_id=" + thread + " AND type<>3"
          + " UNION ALL SELECT 'mms', _id, thread_id, date*1000, date, date_sent, read, seen, locked, NULL, NULL, NULL,"
          + " NULL, NULL, sub_id, NULL, msg_box, m_type, sub, sub_cs, d_rpt, st, resp_st, m_size, m_id, ct_t, tr_id"
          + " FROM pdu WHERE thread_id=" + thread + " AND msg_box<>3";
      // The union is selected from as a bracketed subquery, so projection, selection and sort
      // order name its columns.
      return select("(" + messages + ")", projection, and(null, selection), selectionArgs, sortOrder);
    }
    if (first.equals("conversations")) {
      // The thread list, newest first unless the caller sorts otherwise.
      return select("threads", projection, and(null, selection), selectionArgs,
          sortOrder == null ? "date DESC" : sortOrder);
    }
    throw new IllegalArgumentException("not in this message store: " + uri);
  }

  private Cursor select(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Projection, selection and sort order go into the SQL as given; only selectionArgs are bound.
    String columns = projection == null ? "*" : TextUtils.join(", ", projection);
    return db.rawQuery("SELECT " + columns + " FROM " + table + (selection == null ? "" : " WHERE " + selection)
        + (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
  }

  // --- changes

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    List<String> path = uri.getPathSegments();
    String first = path.isEmpty() ? null : path.get(0);
    // Works on a copy, so the columns filled in here do not change the caller's values.
    ContentValues row = new ContentValues(values);
    Uri inserted;
    if (uri.getAuthority().equals("sms")) {
      Integer type = smsType(first);
      if (type != null) {
        row.put("type", type);
      }
      // SMS dates are milliseconds; MMS dates below are seconds.
      if (!row.containsKey("date")) {
        row.put("date", System.currentTimeMillis());
      }
      // A missing or non-positive thread is replaced by the thread of the row's address, which is
      // made when new.
      if (!row.containsKey("thread_id") || row.getAsLong("thread_id") <= 0) {
        row.put("thread_id", threadId(new String[] {row.getAsString("address")}));
      }
      inserted = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insertOrThrow("sms", null, row));
      // Refreshes the thread's count, date, snippet and read state once the row exists.
      updateThread(row.getAsLong("thread_id"));
    } else if (uri.getAuthority().equals("mms") && path.size() == 2 && "part".equals(path.get(1))) {
      // mms/<message>/part: the part belongs to the message named in the path, whatever mid the
      // values held.
      row.put("mid", Long.parseLong(first));
      String contentType = row.getAsString("ct");
      // Text and SMIL parts keep their content in the row. Every other type gets a fresh file path
      // for openFile, made unique by nanoTime.
      if (!"text/plain".equals(contentType) && !"application/smil".equals(contentType)) {
        row.put("_data", new File(partDirectory, "part-" + System.nanoTime()).getPath());
      }
      inserted = Uri.parse("content://mms/part/" + db.insertOrThrow("part", null, row));
      // A new attachment can change the thread's has_attachment flag.
      updateThread(threadOfMms(Long.parseLong(first)));
    } else if (uri.getAuthority().equals("mms") && path.size() == 2 && "addr".equals(path.get(1))) {
      row.put("msg_id", Long.parseLong(first));
      // Addresses change no thread column, so no thread update follows.
      inserted = Uri.parse("content://mms/" + first + "/addr/" + db.insertOrThrow("addr", null, row));
    } else if (uri.getAuthority().equals("mms")) {
      Integer box = mmsBox(first);
      if (box != null) {
        row.put("msg_box", box);
      }
      if (!row.containsKey("date")) {
        // Seconds, as the MMS date column holds. thread_id is not derived here, so a row without
        // one belongs to no thread and updateThread skips it.
        row.put("date", System.currentTimeMillis() / 1000L);
      }
      inserted = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, db.insertOrThrow("pdu", null, row));
      updateThread(row.getAsLong("thread_id"));
    } else {
      throw new IllegalArgumentException("no insert into " + uri);
    }
    // Observers of the written URI and of the conversation list both hear of the change.
    notifyChange(uri);
    return inserted;
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    List<String> path = uri.getPathSegments();
    String first = path.isEmpty() ? null : path.get(0);
    TreeSet<Long> threads = new TreeSet<>();
    int count;
    if (uri.getAuthority().equals("sms")) {
      String where = and(first != null && isNumber(first) ? "_id=" + first : smsBoxSelection(first), selection);
      // Threads are read before and after the update, because a change of thread_id moves messages
      // and both the old and the new thread must be recomputed. The TreeSet drops ids found twice.
      threads.addAll(threadsOf("sms", where, selectionArgs));
      count = db.update("sms", values, where, selectionArgs);
      threads.addAll(threadsOf("sms", where, selectionArgs));
    } else if (uri.getAuthority().equals("mms") && "part".equals(first)) {
      // mms/part and mms/part/<id> change parts directly, and no thread is refreshed.
      count = db.update("part", values, and(path.size() == 2 ? "_id=" + Long.parseLong(path.get(1)) : null, selection),
          selectionArgs);
    } else if (uri.getAuthority().equals("mms") && path.size() == 2 && "part".equals(path.get(1))) {
      // the persister adds the parts under a placeholder message, then moves them to the message
      count = db.update("part", values, and("mid=" + Long.parseLong(first), selection), selectionArgs);
      // When parts move to another message, that message's thread is refreshed for its attachment
      // flag; the placeholder's thread is not.
      if (values.containsKey("mid")) {
        threads.add(threadOfMms(values.getAsLong("mid")));
      }
    } else if (uri.getAuthority().equals("mms")) {
      String where = and(first != null && isNumber(first) ? "_id=" + first : mmsBoxSelection(first), selection);
      threads.addAll(threadsOf("pdu", where, selectionArgs));
      count = db.update("pdu", values, where, selectionArgs);
      threads.addAll(threadsOf("pdu", where, selectionArgs));
    } else if ("pending".equals(first)) {
      // mms-sms/pending and mms-sms/pending/<id> change pending transactions.
      count = db.update("pending_msgs", values, and(path.size() == 2 ? "_id=" + Long.parseLong(path.get(1)) : null, selection),
          selectionArgs);
    } else if ("conversations".equals(first) && path.size() == 2) {
      String where = and("thread_id=" + Long.parseLong(path.get(1)), selection);
      // Changes the thread's SMS and MMS rows alike, so the values must name only columns both
      // tables have; the count is the sum of the two.
      count = db.update("sms", values, where, selectionArgs) + db.update("pdu", values, where, selectionArgs);
      threads.add(Long.parseLong(path.get(1)));
    } else {
      throw new IllegalArgumentException("no update of " + uri);
    }
    for (Long thread : threads) {
      updateThread(thread);
    }
    notifyChange(uri);
    return count;
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    List<String> path = uri.getPathSegments();
    String first = path.isEmpty() ? null : path.get(0);
    TreeSet<Long> threads = new TreeSet<>();
    int count = 0;
    if (uri.getAuthority().equals("sms")) {
      // sms/conversations/<thread> deletes a thread's SMS. Otherwise the path names one message or
      // a box, and no box means every SMS that matches the selection.
      String where = "conversations".equals(first) && path.size() == 2 ? "thread_id=" + Long.parseLong(path.get(1))
          : first != null && isNumber(first) ? "_id=" + first : smsBoxSelection(first);
      where = and(where, selection);
      // Thread ids must be read before the delete, while the rows still exist.
      threads.addAll(threadsOf("sms", where, selectionArgs));
      count = db.delete("sms", where, selectionArgs);
    } else if (uri.getAuthority().equals("mms")) {
      String where = and(first != null && isNumber(first) ? "_id=" + first : mmsBoxSelection(first), selection);
      threads.addAll(threadsOf("pdu", where, selectionArgs));
      count = deleteMms(where, selectionArgs);
    } else if ("conversations".equals(first) && path.size() == 2 && "obsolete".equals(path.get(1))) {
      // Deletes the thread rows that no SMS or MMS refers to, ignoring any selection.
      count = db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms) AND _id NOT IN (SELECT thread_id FROM pdu)", null);
    } else if ("conversations".equals(first) && path.size() == 2) {
      long thread = Long.parseLong(path.get(1));
      String where = and("thread_id=" + thread, selection);
      // Deletes the thread's SMS and MMS; updateThread then drops the emptied thread row.
      count = db.delete("sms", where, selectionArgs) + deleteMms(where, selectionArgs);
      threads.add(thread);
    } else if ("conversations".equals(first)) {
      // Plain conversations deletes messages of every thread by the selection alone, so a null
      // selection deletes all of them.
      threads.addAll(threadsOf("sms", selection, selectionArgs));
      threads.addAll(threadsOf("pdu", selection, selectionArgs));
      count = db.delete("sms", selection, selectionArgs) + deleteMms(selection, selectionArgs);
    } else {
      throw new IllegalArgumentException("no delete of " + uri);
    }
    for (Long thread : threads) {
      updateThread(thread);
    }
    notifyChange(uri);
    return count;
  }

  private int deleteMms(String where, String[] selectionArgs) {
    // Parts and addresses go first, found through the pdu rows the selection still matches;
    // deleting the pdu rows first would leave nothing to find them by. The selection args are
    // bound again in each statement, so they must fill only the placeholders of where.
    db.execSQL("DELETE FROM part WHERE mid IN (SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where) + ")",
        selectionArgs == null ? new String[0] : selectionArgs);
    db.execSQL("DELETE FROM addr WHERE msg_id IN (SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where) + ")",
        selectionArgs == null ? new String[0] : selectionArgs);
    // Only the pdu count is returned; deleted parts and addresses do not add to it.
    return db.delete("pdu", where, selectionArgs);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    List<String> path = uri.getPathSegments();
    String file = null;
    // Only mms/part/<id> can have a file; text and SMIL parts have none and are not found.
    if (uri.getAuthority().equals("mms") && path.size() == 2 && "part".equals(path.get(0))) {
      try (Cursor cursor = db.rawQuery("SELECT _data FROM part WHERE _id=" + Long.parseLong(path.get(1)), null)) {
        file = cursor.moveToFirst() ? cursor.getString(0) : null;
      }
    }
    if (file == null) {
      throw new FileNotFoundException(uri.toString());
    }
    try {
      // Creates the empty file on first open, so reading a part that was never written gives no
      // bytes rather than an error.
      new File(file).createNewFile();
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  // --- threads

  /** The thread of exactly these recipients, made when there is none, as the device's store does. */
  private long threadId(String[] recipients) {
    // Sorted, duplicate-free canonical address ids make the key: recipients whose addresses have
    // ids 3 and 1 map to "1 3" in either order, and a repeated recipient counts once.
    TreeSet<Long> ids = new TreeSet<>();
    for (String recipient : recipients) {
      long id;
      // Addresses match exactly as text, so two spellings of one number get two canonical rows and
      // two threads.
      try (Cursor cursor = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address=?", new String[] {recipient})) {
        if (cursor.moveToFirst()) {
          id = cursor.getLong(0);
        } else {
          ContentValues address = new ContentValues();
          address.put("address", recipient);
          id = db.insertOrThrow("canonical_addresses", null, address);
        }
      }
      ids.add(id);
    }
    String recipientIds = TextUtils.join(" ", ids);
    try (Cursor cursor = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", new String[] {recipientIds})) {
      if (cursor.moveToFirst()) {
        return cursor.getLong(0);
      }
    }
    ContentValues thread = new ContentValues();
    thread.put("recipient_ids", recipientIds);
    // The new thread's date is now, until updateThread takes it from its messages.
    thread.put("date", System.currentTimeMillis());
    return db.insertOrThrow("threads", null, thread);
  }

  /**
   * Brings a thread's count, date, snippet, read and attachment state up to its messages (drafts
   * aside); a thread left with no message at all goes.
   */
  private void updateThread(Long thread) {
    // Null or non-positive ids name no thread: an MMS without a thread_id, or the part of a
    // message that was not found.
    if (thread == null || thread <= 0) {
      return;
    }
    // Drafts count here, so a thread holding only drafts is kept even though its count below is 0.
    try (Cursor any = db.rawQuery("SELECT (SELECT COUNT(*) FROM sms WHERE thread_id=" + thread + ")"
        + " + (SELECT COUNT(*) FROM pdu WHERE thread_id=" + thread + ")", null)) {
      any.moveToFirst();
      if (any.getInt(0) == 0) {
        db.delete("threads", "_id=" + thread, null);
        return;
      }
    }
    // Non-draft messages as date in milliseconds, snippet, snippet charset and read flag; MMS rows
    // give their subject and their date times 1000.
    String messages = "SELECT date AS d, body AS snippet, 0 AS cs, read FROM sms WHERE thread_id=" + thread + " AND type<>3"
        + " UNION ALL SELECT date*1000, sub, sub_cs, read FROM pdu WHERE thread_id=" + thread + " AND msg_box<>3";
    ContentValues values = new ContentValues();
    try (Cursor cursor = db.rawQuery("SELECT COUNT(*), MIN(read) FROM (" + messages + ")", null)) {
      cursor.moveToFirst();
      values.put("message_count", cursor.getInt(0));
      // MIN(read) makes the thread unread if any message is. With no non-draft message the minimum
      // is null, and the thread counts as read.
      values.put("read", cursor.isNull(1) ? 1 : cursor.getInt(1));
    }
    // The newest message gives the date and snippet. With only drafts no row comes back, and the
    // old date and snippet stay.
    try (Cursor cursor = db.rawQuery("SELECT d, snippet, cs FROM (" + messages + ") ORDER BY d DESC LIMIT 1", null)) {
      if (cursor.moveToFirst()) {
        values.put("date", cursor.getLong(0));
        values.put("snippet", cursor.getString(1));
        values.put("snippet_cs", cursor.isNull(2) ? 0 : cursor.getInt(2));
      }
    }
    // Any part other than text or SMIL in the thread's MMS marks the thread as having an
    // attachment.
    try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM part WHERE mid IN (SELECT _id FROM pdu WHERE thread_id="
        + thread + ") AND ct NOT IN ('text/plain', 'application/smil')", null)) {
      cursor.moveToFirst();
      values.put("has_attachment", cursor.getInt(0) > 0 ? 1 : 0);
    }
    db.update("threads", values, "_id=" + thread, null);
  }

  private Long threadOfMms(long id) {
    try (Cursor cursor = db.rawQuery("SELECT thread_id FROM pdu WHERE _id=" + id, null)) {
      // Null when the message does not exist, which updateThread skips.
      return cursor.moveToFirst() ? cursor.getLong(0) : null;
    }
  }

  private List<Long> threadsOf(String table, String where, String[] selectionArgs) {
    List<Long> threads = new ArrayList<>();
    // Takes the same where and args as the write it goes with, so it names the threads that write
    // touches.
    try (Cursor cursor = db.rawQuery("SELECT DISTINCT thread_id FROM " + table + (where == null ? "" : " WHERE " + where),
        selectionArgs)) {
      while (cursor.moveToNext()) {
        threads.add(cursor.getLong(0));
      }
    }
    return threads;
  }

  // --- boxes

  private static Integer smsType(String box) {
    if (box == null) {
      return null;
    }
    // The values are the platform's SMS message types. The draft box is "draft" here but "drafts"
    // for MMS.
    switch (box) {
      case "inbox": return 1;
      case "sent": return 2;
      case "draft": return 3;
      case "outbox": return 4;
      case "failed": return 5;
      case "queued": return 6;
      default: return null;
    }
  }

  private static String smsBoxSelection(String box) {
    Integer type = smsType(box);
    // An unknown or absent box gives null, which and() treats as no filter.
    return type == null ? null : "type=" + type;
  }

  private static Integer mmsBox(String box) {
    if (box == null) {
      return null;
    }
    // The platform's MMS message boxes; failed and queued have no MMS box here.
    switch (box) {
      case "inbox": return 1;
      case "sent": return 2;
      case "drafts": return 3;
      case "outbox": return 4;
      default: return null;
    }
  }

  private static String mmsBoxSelection(String box) {
    Integer type = mmsBox(box);
    return type == null ? null : "msg_box=" + type;
  }

  /**
   * Brackets the caller's part so that an OR inside it cannot escape the AND: and("type=1",
   * "read=0 OR seen=0") gives "(type=1) AND (read=0 OR seen=0)". An empty a gives "(b)", an empty
   * b leaves a unbracketed, and both empty give null, which means no WHERE.
   */
  private static String and(String a, String b) {
    if (TextUtils.isEmpty(a)) {
      return TextUtils.isEmpty(b) ? null : "(" + b + ")";
    }
    return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
  }

  private static boolean isNumber(String segment) {
    // Digits only: "12" passes, while "-1" and "" do not.
    return segment.matches("\\d+");
  }

  private void notifyChange(Uri uri) {
    // Always notifies the conversation list as well, since most writes change a thread.
    getContext().getContentResolver().notifyChange(uri, null);
    getContext().getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, null);
  }
}
