/*
 * Stores MessageOutbox objects as rows of the SQLite table message_outbox, mapping each field to a
 * column by name. fromCursor and getValues are the two halves of that mapping: reads build objects
 * from the current cursor row, while insert and update turn an object into ContentValues. Lookups
 * by _id, message_id or message_sync_id return only the first matching row, and deletes report
 * whether at least one row went. The database comes from the shared DatabaseHelper, so
 * App.getContext() must be usable when the DAO is created.
 */
package com.zenmevia.android.lib.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class DefaultMessageOutboxDao implements MessageOutboxDao {
  
  /**
   * Writable handle fetched once in the constructor and used by the queries and deletes; insert
   * and update fetch their own from the helper.
   */
  private SQLiteDatabase db;
  
  public DefaultMessageOutboxDao() {
    db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
  }
  
  /**
   * Reads the row the cursor currently points at, so the caller must have moved it onto a row
   * first; returns null only for a null cursor. The flags upload_attachment, sending and remote
   * are stored as integers and become true only when the value is exactly 1.
   */
  private static MessageOutbox fromCursor(Cursor cursor) {
    MessageOutbox messageOutbox = null;
    
    if (cursor != null) {
      messageOutbox = new MessageOutbox();
      messageOutbox.setId(cursor.getLong(cursor
          .getColumnIndex("_id")));
      messageOutbox.setErrorCode(cursor.getInt(cursor
                .getColumnIndex("error_code")));
      messageOutbox.setSendDate(cursor.getLong(cursor
                .getColumnIndex("send_date")));
      messageOutbox.setQueueDate(cursor.getLong(cursor
                .getColumnIndex("queue_date")));
      messageOutbox.setMessageId(cursor.getLong(cursor
                .getColumnIndex("message_id")));
      messageOutbox.setMessageSyncId(cursor.getLong(cursor
                .getColumnIndex("message_sync_id")));
      messageOutbox.setRetryCount(cursor.getInt(cursor
                .getColumnIndex("retry_count")));
      messageOutbox.setUploadAttachment(cursor.getInt(cursor
                .getColumnIndex("upload_attachment")) == 1);
      messageOutbox.setSending(cursor.getInt(cursor
                .getColumnIndex("sending")) == 1);
      messageOutbox.setType(cursor.getInt(cursor
                .getColumnIndex("type")));
      messageOutbox.setCarrier(cursor.getInt(cursor
                .getColumnIndex("carrier")));
      messageOutbox.setAttachmentKey(cursor.getString(cursor
                .getColumnIndex("attachment_key")));
      messageOutbox.setRemote(cursor.getInt(cursor
                .getColumnIndex("remote")) == 1);
    }
    
    return messageOutbox;
  }
  
  /**
   * Leaves out _id, so on insert the database assigns the key, and on update the row is picked
   * only by the where clause. Boolean fields go in as Boolean values, which fromCursor reads back
   * as integers.
   */
  private static ContentValues getValues(MessageOutbox messageOutbox) {
    ContentValues values = new ContentValues();
    values.put("error_code", messageOutbox.getErrorCode());
    values.put("send_date", messageOutbox.getSendDate());
    values.put("queue_date", messageOutbox.getQueueDate());
    values.put("message_id", messageOutbox.getMessageId());
    values.put("message_sync_id", messageOutbox.getMessageSyncId());
    values.put("retry_count", messageOutbox.getRetryCount());
    values.put("upload_attachment", messageOutbox.isUploadAttachment());
    values.put("sending", messageOutbox.isSending());
    values.put("carrier", messageOutbox.getCarrier());
    values.put("type", messageOutbox.getType());
    values.put("attachment_key", messageOutbox.getAttachmentKey());
    values.put("remote", messageOutbox.isRemote());
    
    return values;
  }
  
  public boolean delete(long id) {
    // True when at least one row was removed; an id with no row gives false.
    return db.delete("message_outbox",
        "_id=?",
        new String[] { String.valueOf(id) }) > 0;
  }
  
  @Deprecated
  public boolean deleteWithMessageId(long messageId) {
    return db.delete("message_outbox",
        "message_id=?",
        new String[] { String.valueOf(messageId) }) > 0;
  }

  @Override
  public boolean deleteWithMessageSyncId(long messageSyncId) {
    // Removes every row with that sync id, so two outbox entries for one sync id both go and the
    // result is still just true.
    return db.delete("message_outbox",
        "message_sync_id=?",
        new String[] { String.valueOf(messageSyncId) }) > 0;
  }
  
  @Override
  public MessageOutbox get(long id) {
    MessageOutbox result = null;
    Cursor cursor = db.query("message_outbox", null,
        "_id=?", new String[] { String.valueOf(id) },
        null, null, null);
    
    // Only the first row is read; with no match the result stays null, and the cursor is closed
    // whether or not a row was found.
    if (cursor.moveToNext()) {
      result = fromCursor(cursor);
    }
    cursor.close();
    
    return result;
  }

  @Deprecated
  public MessageOutbox getOutboxFromMessageId(long messageId) {
    MessageOutbox result = null;
    Cursor cursor = db.query("message_outbox", null,
        "message_id=?", new String[] { String.valueOf(messageId) },
        null, null, null);
    
    if (cursor.moveToNext()) {
      result = fromCursor(cursor);
    }
    cursor.close();
    
    return result;
  }

  @Override
  public MessageOutbox getOutboxFromMessageSyncId(long messageSyncId) {
    MessageOutbox result = null;
    Cursor cursor = db.query("message_outbox", null,
        "message_sync_id=?", new String[] { String.valueOf(messageSyncId) },
        null, null, null);
    
    if (cursor.moveToNext()) {
      result = fromCursor(cursor);
    }
    cursor.close();
    
    return result;
  }
  
  public List<MessageOutbox> getPendingMessages() {
    List<MessageOutbox> result = new ArrayList<MessageOutbox>();
    
    // No selection is passed, so every row in the table is returned; an empty table gives an empty
    // list, not null.
    Cursor cursor = db.query("message_outbox", null, null, null, null, null, null);
    
    if (cursor != null) {
      while (cursor.moveToNext()) {
        result.add(fromCursor(cursor));
      }
      cursor.close();
    }
    
    return result;
  }
  
  public boolean insert(MessageOutbox messageOutbox) {
    if (messageOutbox != null) {
      SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext())
          .getWritableDatabase();
      ContentValues values = getValues(messageOutbox);
      
      long result = -1;
      // SQLiteDatabase.insert returns -1 on failure, and result stays -1 when db is null, so both
      // cases end in false.
      if (db != null) {
        try {
          result = db.insert("message_outbox", null,
              values);
        } catch (SQLiteConstraintException e) {
          // remove the conflicting entry and insert again
          delete(messageOutbox.getId());
          result = db.insert("message_outbox", null,
              values);
        }
        
        if (result >= 0) {
          // The object now carries the database-assigned row id, which later update and delete
          // calls key on.
          messageOutbox.setId(result);
          return true;
        }
      }
    }
    
    return false;
  }
  
  @Override
  public boolean update(MessageOutbox messageOutbox) {
    boolean result = false;
    if (messageOutbox != null) {
      SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext())
          .getWritableDatabase();
      ContentValues values = getValues(messageOutbox);
      
      if (db != null) {
        // Matches on the object's id, so an object that has no row updates nothing and gives
        // false.
        result = db.update("message_outbox", values,
            "_id=?",
            new String[] { String.valueOf(messageOutbox.getId()) }) > 0;
      }
    }
    return result;
  }
  
}
