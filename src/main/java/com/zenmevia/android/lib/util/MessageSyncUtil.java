/*
 * Keeps a local sync table, reached through a content provider, whose rows tie a message in the
 * device store (store_message_id plus store_type) to its copy on the sync server
 * (server_message_id). Pending work sits in two columns: server_operation (-1 synced, 0 update
 * queued, 1 insert queued, 2 delete queued, -2 ignored) and store_operation (-1 nothing pending
 * for the device store). Store-side changes come in through createMessage, setMessageInserted,
 * setMessageUpdated, setMessageDeleted and the thread helpers, which queue server work. Server
 * results come back through setMessageSynced and linkMessage. syncQueuedMessages applies rows with
 * pending store work to the device store. updateMessageSyncEntries compares whole conversations
 * with the table and repairs the differences.
 */
package com.zenmevia.android.lib.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSyncConversationEntry;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.MessageSyncEntryMessage;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.net.socket.receiver.WakeReceiver;
import com.zenmevia.android.lib.provider.MessageSyncProvider;
import com.zenmevia.android.theme.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds only static helpers, and the private constructor keeps the class from being created. The
 * public methods open and close their own cursors, so callers pass only a Context.
 */
public final class MessageSyncUtil
{
  private static Logger logger = Logger.getLogger(MessageSyncUtil.class);

  /**
   * Checks whether at least 80% of the sync entries are marked for deletion on the server.
   * 
   * @param context the context
   * @return true, if mass deletion was found, false otherwise
   */
  public static boolean checkMassDeletion(Context context)
  {
    // The first query counts every sync row and the second counts only rows queued for server
    // deletion. They run as two separate queries, so rows written between them can skew the ratio
    // slightly.
    Cursor cursor = context.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), new String[]
        { "_id" }, null, null, null);
    int allMessages = cursor.getCount();
    cursor.close();

    cursor = context.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), new String[]
        { "_id" }, "server_operation=2", null, null);
    int deleteMessages = cursor.getCount();
    cursor.close();

    // Multiplying by 1.0F forces float division; integer division would give 0 for any ratio below
    // 1. Example: 10 rows with 8 marked 2 gives 0.8 and returns true, while 7 gives 0.7 and
    // returns false. With an empty table the division is 0/0, which is NaN, and NaN >= 0.8F is
    // false, so an empty table never counts as a mass deletion.
    return deleteMessages * 1.0F / allMessages >= 0.8F;
  }

  /**
   * Checks if a message on the server side is valid by checking if we still have
   * a local copy of it.
   * 
   * @param context the context
   * @param messageEntry the message entry
   * @return true, if message is valid
   */
  public static boolean checkValid(Context context, MessageSyncEntry messageEntry)
  {
    // A null entry is invalid. getServerMessage depends on this when its query found no row.
    if (messageEntry == null)
    {
      return false;
    }
    else if (messageEntry.getStoreMessageId() > 0)
    {
      // The type flag is 1 for MMS and 0 for SMS, the same mapping used wherever this class loads
      // a store message. Entries with no store message id skip every check below and count as
      // valid.
      SmsMmsMessage message = MessageManager.getMessage(context, messageEntry.getStoreMessageId(),
          messageEntry.isMms() ? 1 : 0);

      // attach the loaded message to the entry
      if (message != null && messageEntry instanceof MessageSyncEntryMessage)
      {
        ((MessageSyncEntryMessage) messageEntry).setMessage(message);
      }

      // A store message that exists but has no address makes the sync row unusable, so the row is
      // removed outright, even when it holds a server id.
      if (message != null && (message.getAddress() == null || "".equals(message.getAddress())))
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("removing sync entry for message without msisdn");
        }
        deleteById(context, messageEntry.getId());
        return false;
      }

      // Reaching this point with a null message is possible, and the log line below guards against
      // it. Whatever isSameMessage decides, a mismatch means the server id no longer points at
      // this local message.
      if (!MessageUtil.isSameMessage(context, message, messageEntry))
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("server message id no longer valid: " + messageEntry.getServerMessageId()
              + (message != null ? ", " + message.getAddress() + ":" + messageEntry.getAddress() + ", " + message.getBody()
                  + ":" + messageEntry.getBody() : ""));
        }

        // just delete the sync entry if the message is not synced to the server,
        // otherwise mark the message as deleted
        if (messageEntry.getServerMessageId() == 0)
        {
          // With no server id the server never received this message, so dropping the local row is
          // enough. Otherwise the row must stay, with operation 2, so the server deletion is still
          // carried out.
          deleteById(context, messageEntry.getId());
        }
        else
        {
          setMessageDeletedById(context, messageEntry.getId());
          // The in-memory entry is updated as well, so callers holding it see the pending delete.
          // setMessageSynced relies on this when it decides whether to delete a conflicting row.
          messageEntry.setServerOperation(2);
        }

        return false;
      }
    }

    return true;
  }

  /**
   * Delete all sync entries.
   * 
   * @param context the context
   */
  public static void clearSyncTable(Context context)
  {
    context.getContentResolver().delete(MessageSyncProvider.MessageSync.getContentUri(), null, null);
  }

  /**
   * Maps a raw delivery status to another code. The specific values 0, 47 and 79 must be tested
   * before the range checks: 79 would otherwise fall into the >= 64 branch and 47 into the >= 32
   * branch. Results: 0 gives 2, 47 gives 4, 79 gives 5, any other value of 64 or more gives 3, 32
   * to 63 gives 1, and anything below 32, including negatives, gives 0.
   */
  public static int convertStatusToMysms(int status)
  {
    if (status == 0)
    {
      return 2;
    }
    else if (status == 47)
    {
      return 4;
    }
    else if (status == 79)
    {
      return 5;
    }
    else if (status >= 64)
    {
      return 3;
    }
    else if (status >= 32)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Passes uploadAttachment = true, so a message created without a server id gets server_operation
   * -2 (ignored) instead of 1 (insert queued).
   */
  public static MessageSyncEntryMessage createMessage(Context context, SmsMmsMessage message, int serverMessageId, int origin,
      Long dateStatus)
  {
    return createMessage(context, message, serverMessageId, origin, dateStatus, true);
  }

  /**
   * Deletes by server message id, not by row id. Returns true when at least one row was removed.
   */
  public static boolean delete(Context context, int serverMessageId)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getServerMessageUri(), serverMessageId);
    return context.getContentResolver().delete(uri, null, null) > 0;
  }

  /**
   * Deletes by the table's own _id. It is used when a row should vanish without any server-side
   * delete being queued.
   */
  private static boolean deleteById(Context context, long id)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), id);
    return context.getContentResolver().delete(uri, null, null) > 0;
  }

  /**
   * Every listed column must exist in the cursor, because getColumnIndexOrThrow throws
   * IllegalArgumentException for a missing one. Callers therefore query with a null projection
   * (all columns).
   */
  private static void fillSyncEntryFromCursor(Cursor cursor, MessageSyncEntry messageEntry)
  {
    long dateStatus = cursor.getLong(cursor.getColumnIndexOrThrow("date_status"));
    messageEntry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

    Long id = cursor.getLong(cursor.getColumnIndexOrThrow("store_message_id"));
    messageEntry.setStoreMessageId(id != null ? id.longValue() : 0L);
    messageEntry.setMessageDate(cursor.getLong(cursor.getColumnIndexOrThrow("message_date")));
    // A non-positive date_status is read back as null. The writers in this class store null when
    // the sent date is 0, and this keeps that "no status date" meaning in memory.
    messageEntry.setDateStatus(dateStatus > 0 ? dateStatus : null);
    messageEntry.setThreadId(cursor.getLong(cursor.getColumnIndexOrThrow("thread_id")));
    messageEntry.setServerMessageId(cursor.getInt(cursor.getColumnIndexOrThrow("server_message_id")));
    messageEntry.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
    messageEntry.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
    messageEntry.setFolder(cursor.getInt(cursor.getColumnIndexOrThrow("folder")));
    // Only the stored value 1 counts as true for read and locked; any other integer reads as
    // false.
    messageEntry.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1);
    messageEntry.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow("locked")) == 1);
    messageEntry.setOrigin(cursor.getInt(cursor.getColumnIndexOrThrow("origin")));
    messageEntry.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
    messageEntry.setMmsMessageId(cursor.getString(cursor.getColumnIndexOrThrow("mms_message_id")));
    messageEntry.setAttachmentId(cursor.getLong(cursor.getColumnIndexOrThrow("attachment_id")));
    messageEntry.setStoreType(cursor.getInt(cursor.getColumnIndexOrThrow("store_type")));
    messageEntry.setStoreOperation(cursor.getInt(cursor.getColumnIndexOrThrow("store_operation")));
    messageEntry
        .setServerOperation(cursor.getInt(cursor.getColumnIndexOrThrow("server_operation")));
  }

  /**
   * Each conversation row carries only address, read and message_count. The thread id is not read
   * here; updateMessageSyncEntries reads it through a different URI.
   */
  public static List<MessageSyncConversationEntry> getConversations(Context context)
  {
    List<MessageSyncConversationEntry> result = new ArrayList<MessageSyncConversationEntry>();

    Cursor cursor = context.getContentResolver().query(MessageSyncProvider.MessageSyncConversation.getContentUri(), null,
        null, null, null);
    while (cursor.moveToNext())
    {
      MessageSyncConversationEntry conversationEntry = new MessageSyncConversationEntry();
      conversationEntry.setAddress(cursor.getString(cursor
          .getColumnIndexOrThrow("address")));
      conversationEntry.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1);
      conversationEntry.setMessageCount(cursor.getInt(cursor
          .getColumnIndexOrThrow("message_count")));

      result.add(conversationEntry);
    }
    cursor.close();

    return result;
  }

  /**
   * Returns rows that were ignored (server_operation -2), have a store message, have never reached
   * the server, carry attachment_id -1, and are strictly newer than maxLastDate. The
   * setIgnoredMessagesInserted variants work on attachment_id 0 instead, so these rows are left to
   * the caller.
   */
  public static List<MessageSyncEntry> getIgnoredPendingUploadMessages(Context context, long maxLastDate)
  {
    List<MessageSyncEntry> result = new ArrayList<MessageSyncEntry>();

    // maxLastDate is a long concatenated straight into the SQL text, so no bound parameter is
    // needed for it.
    String where = "server_message_id IS NULL AND store_message_id IS NOT NULL AND server_operation=-2 AND attachment_id=-1 AND message_date>"
        + maxLastDate;

    Cursor cursor = context.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), null, where, null,
        null);
    while (cursor.moveToNext())
    {
      MessageSyncEntry messageEntry = new MessageSyncEntry();
      fillSyncEntryFromCursor(cursor, messageEntry);
      result.add(messageEntry);
    }
    cursor.close();

    return result;
  }

  /**
   * The lookup uses the table's own row id. It returns null when no row exists and the first row
   * otherwise.
   */
  public static MessageSyncEntry getMessage(Context context, long syncEntryId)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), syncEntryId);
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

    MessageSyncEntry messageEntry = cursor.moveToNext() ? getSyncEntryFromCursor(cursor) : null;
    cursor.close();

    return messageEntry;
  }

  /**
   * Entries for one address, newest first. The stored addresses are normalized by the writers, so
   * the address passed in must be in the same normalized form to match.
   */
  public static List<MessageSyncEntry> getMessages(Context context, String address, int limit)
  {
    List<MessageSyncEntry> result = new ArrayList<MessageSyncEntry>();

    String selection = "address=?";
    String[] selectionArgs = new String[]
      { address };

    // LIMIT is appended to the sort order, which only works because the provider places sortOrder
    // at the end of the SQL. Example: limit 5 gives "message_date DESC LIMIT 5"; a limit of 0 or
    // less adds no LIMIT and returns every match.
    String sortOrder = "message_date DESC" + (limit > 0 ? " LIMIT " + limit : "");

    Cursor cursor = context.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), null, selection,
        selectionArgs, sortOrder);
    while (cursor.moveToNext())
    {
      MessageSyncEntry messageEntry = new MessageSyncEntry();
      fillSyncEntryFromCursor(cursor, messageEntry);
      result.add(messageEntry);
    }
    cursor.close();

    return result;
  }

  public static List<MessageSyncEntry> getMessagesToSync(Context context, int limit)
  {
    List<MessageSyncEntry> result = new ArrayList<MessageSyncEntry>();

    // The pending URI picks the rows the provider treats as awaiting server work. Sorting
    // server_operation descending puts deletes (2) first, then inserts (1), then updates (0), with
    // the oldest messages first within each group. Unlike getMessages, the LIMIT clause is always
    // appended.
    Cursor cursor = context.getContentResolver().query(MessageSyncProvider.MessageSync.getPendingUri(), null, null,
        null,
        "server_operation DESC, message_date LIMIT " + limit);
    while (cursor.moveToNext())
    {
      result.add(getSyncEntryFromCursor(cursor));
    }
    cursor.close();

    return result;
  }

  public static long getOldestSyncedDate(Context context)
  {
    long result = 0;

    // Only rows that already hold a server id (greater than 0) count. Ascending order with LIMIT 1
    // yields the earliest such message_date.
    Cursor cursor = context.getContentResolver().query(
        MessageSyncProvider.MessageSync.getContentUri(),
        new String[]
          { "message_date" }, "server_message_id > 0",
        null, "message_date ASC LIMIT 1");

    // Returns 0 when no synced row exists. Callers must read 0 as "nothing synced" rather than as
    // a real date.
    if (cursor.getCount() > 0 && cursor.moveToFirst())
    {
      result = cursor.getLong(0);
    }
    cursor.close();

    return result;
  }

  /**
   * Loads the row as a MessageSyncEntryMessage so that checkValid can attach the loaded store
   * message to it. Returns null when no row has this server id, or when validation rejects the
   * row.
   */
  public static MessageSyncEntryMessage getServerMessage(Context context, int serverMessageId)
  {
    MessageSyncEntryMessage result = null;

    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getServerMessageUri(), serverMessageId);
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    if (cursor.moveToNext())
    {
      result = getSyncEntryMessageFromCursor(cursor);
    }
    cursor.close();

    // make sure the referenced message is valid
    if (!checkValid(context, result))
    {
      result = null;
    }

    return result;
  }

  /**
   * The entry is built from the cursor's current row. A null cursor yields null instead of an
   * exception.
   */
  private static MessageSyncEntry getSyncEntryFromCursor(Cursor cursor)
  {
    MessageSyncEntry messageEntry = null;
    if (cursor != null)
    {
      messageEntry = new MessageSyncEntry();
      fillSyncEntryFromCursor(cursor, messageEntry);
    }

    return messageEntry;
  }

  /**
   * Does the same as getSyncEntryFromCursor, but builds the subclass that can carry the loaded
   * store message.
   */
  private static MessageSyncEntryMessage getSyncEntryMessageFromCursor(Cursor cursor)
  {
    MessageSyncEntryMessage messageEntry = null;
    if (cursor != null)
    {
      messageEntry = new MessageSyncEntryMessage();
      fillSyncEntryFromCursor(cursor, messageEntry);
    }

    return messageEntry;
  }

  /**
   * Builds the content URI of a single sync row from its _id. The entry must already have been
   * inserted.
   */
  public static Uri getUri(MessageSyncEntry message)
  {
    return ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), message.getId());
  }

  /**
   * Attaches a store message to an existing sync row and marks both sides as settled (-1). It is
   * used when a server entry and a local message turn out to be the same message. Returns true
   * only when the provider updated a row.
   */
  public static boolean linkMessage(Context context, MessageSyncEntry messageEntry, SmsMmsMessage message)
  {
    // make sure message details have been loaded
    if (message.getId() > 0 && message.isTypeMms() && !message.isMmsDetailsLoaded())
    {
      // MMS details are loaded first because mms_message_id comes from them; without loading, a
      // null id could be written over the row's value.
      MessageManager.loadMmsDetails(context, message);
    }

    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), messageEntry.getId());
    ContentValues values = new ContentValues();
    values.put("server_operation", -1);
    values.put("store_operation", -1);
    values.put("store_message_id", message.getId());
    values.put("store_type", message.getType());
    values.put("message_date", message.getDate());
    values.put("mms_message_id", message.getMmsMessageId());
    // Thread id and address are written only when known, so a missing value on the message never
    // clears a value already in the row.
    if (message.getThreadId() > 0)
    {
      values.put("thread_id", message.getThreadId());
    }
    if (message.getAddress() != null)
    {
      // Addresses are normalized before storing, so later lookups by address, such as getMessages
      // and searchMessage, compare like with like.
      values.put("address", I18n.normalizeMsisdn(message.getAddress(), true));
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("set message linked - messageId: " + message.getId() + ", server message id: "
          + messageEntry.getServerMessageId());
    }

    // update sync entry using message id
    try
    {
      // The update can throw when another row already claims this store message; the warning names
      // that conflict. The in-memory entry is changed only after a successful write, so it never
      // runs ahead of the table.
      if (context.getContentResolver().update(uri, values, null, null) > 0)
      {
        messageEntry.setStoreMessageId(message.getId());
        messageEntry.setStoreType(message.getType());
        messageEntry.setMessageDate(message.getDate());

        return true;
      }
    }
    catch (Exception e)
    {
      logger.warn(String.format("conflicting sync entry with message id %d exists: %d (%d/%d)", message.getId(),
          messageEntry.getStoreMessageId(), messageEntry.getServerOperation(), messageEntry.getOrigin()));
    }

    return false;
  }

  /**
   * Finds sync rows that may be the same message as a store message and returns those
   * isSameMessage accepts, which can be empty or hold several. sharedId is a tolerance around the
   * message date. Example: date 1000 and sharedId 500 search message_date from 500 to 1500,
   * inclusive. A null message or null address yields an empty list.
   */
  public static List<MessageSyncEntry> searchMessage(Context context, SmsMmsMessage message, int sharedId, boolean storeNull,
      boolean skipNormalization)
  {
    List<MessageSyncEntry> matchedMessages = new ArrayList<MessageSyncEntry>();

    if (message != null && message.getAddress() != null)
    {
      String sharedIdLower = String.valueOf(message.getDate() - sharedId);
      String sharedIdUpper = String.valueOf(message.getDate() + sharedId);

      if (logger.isDebugEnabled())
      {
        logger.debug("search for message - address: " + message.getAddress() + ", folder: " + message.getFolder()
            + ", date: " + message.getDate() + ", body: " + message.getBody() + ", range: " + sharedId
            + ", unsyncedOnly: " + storeNull);
      }

      // Folder 1 matches only folder 1, while any other folder matches rows in folder 2 or 4.
      // round(?) turns the string-bound date limits into numbers so that SQLite compares them
      // numerically against the integer column.
      String where = "folder" + (message.getFolder() == 1 ? "=1"
          : " IN (2,4)")
          + " AND " + "message_date" + ">=round(?) AND "
          + "message_date" + "<=round(?)";

      // With storeNull set, only rows not yet linked to a store message are candidates;
      // linkMessage is the usual next step for those.
      if (storeNull)
      {
        where += " AND store_message_id IS NULL";
      }

      String[] whereParams;
      // There are three address modes. The raw address is used as given when skipNormalization is
      // set. A single address is normalized with the one-argument normalizeMsisdn. A group MMS
      // address gets no address filter at all, leaving the match to isSameMessage on every row in
      // the date window.
      if (skipNormalization)
      {
        where += " AND address=?";
        whereParams = new String[]
          { sharedIdLower, sharedIdUpper, message.getAddress() };
      }
      else if (!MessageUtil.isGroupMms(message.getAddress()))
      {
        where += " AND address=?";
        whereParams = new String[]
          { sharedIdLower, sharedIdUpper, I18n.normalizeMsisdn(message.getAddress()) };
      }
      else
      {
        whereParams = new String[]
          { sharedIdLower, sharedIdUpper };
      }

      Cursor cursor = ContentResolverUtil.query(context, MessageSyncProvider.MessageSync.getContentUri(), null, where,
          whereParams, null);
      while (cursor.moveToNext())
      {
        MessageSyncEntry messageEntry = getSyncEntryFromCursor(cursor);

        // found matching message
        if (MessageUtil.isSameMessage(context, message, messageEntry))
        {
          matchedMessages.add(messageEntry);
        }
        else
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("found message but is not same message - address: " + messageEntry.getAddress() + ", date: "
                + messageEntry.getMessageDate() + ", body: " + messageEntry.getBody());
          }
        }
      }
      cursor.close();

      if (logger.isDebugEnabled())
      {
        logger.debug("found " + matchedMessages.size() + " messages");
      }
    }

    return matchedMessages;
  }

  /**
   * Matches MMS rows by their MMS message id; "1" is the store_type value used for MMS throughout
   * this class. A result is returned only when exactly one row matches; zero matches or several
   * give null.
   */
  public static MessageSyncEntry searchMmsMessage(Context context, String mmsMessageId)
  {
    MessageSyncEntry existingMessageEntry = null;

    String where = "mms_message_id=? AND store_type=?";
    String[] whereParams = new String[]
      { mmsMessageId, Integer.toString(1) };

    Cursor cursor = ContentResolverUtil.query(context, MessageSyncProvider.MessageSync.getContentUri(), null, where,
        whereParams, null);
    if (cursor.getCount() == 1 && cursor.moveToFirst())
    {
      existingMessageEntry = getSyncEntryFromCursor(cursor);
    }
    cursor.close();

    return existingMessageEntry;
  }

  /**
   * Moves every ignored row (-2) that has a store message, no server id and attachment_id 0 into
   * the insert queue (1). Returns true when at least one row changed.
   */
  public static boolean setIgnoredMessagesInserted(Context context)
  {
    ContentValues values = new ContentValues();
    values.put("server_operation", 1);

    String where = "server_message_id IS NULL AND store_message_id IS NOT NULL AND server_operation=-2 AND attachment_id=0";

    int rowcount = context.getContentResolver().update(MessageSyncProvider.MessageSync.getContentUri(), values, where, null);
    if (rowcount > 0)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("set ignored messages inserted - count: " + rowcount);
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Looks up the sync row by the message's store id and type; see the long/int overload for the
   * outcome when none exists.
   */
  public static boolean setMessageDeleted(Context context, SmsMmsMessage message)
  {
    return setMessageDeleted(context, message.getId(), message.getType());
  }

  /**
   * Clears the store link and queues a server delete whether or not the row has a server id.
   * setMessageDeleted(Context, MessageSyncEntry, ...) instead removes rows that never reached the
   * server.
   */
  public static boolean setMessageDeletedById(Context context, long id)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), id);

    ContentValues values = new ContentValues();
    values.putNull("store_message_id");
    values.put("server_operation", 2);

    return context.getContentResolver().update(uri, values, null, null) > 0;
  }

  /**
   * Records the message as ignored with attachment id 0, which is the value the
   * setIgnoredMessagesInserted variants later promote to an insert.
   */
  public static boolean setMessageIgnored(Context context, SmsMmsMessage message, int origin)
  {
    return setMessageIgnored(context, message, origin, 0L);
  }

  /**
   * Inserts a new row queued for server insertion (1). A message id of 0 or less is stored as
   * NULL. No mms_message_id is written here, unlike createMessage. Returns whether the provider
   * produced a row URI.
   */
  public static boolean setMessageInserted(Context context, SmsMmsMessage message, int origin)
  {
    ContentValues values = new ContentValues();
    if (message.getId() > 0)
    {
      values.put("store_message_id", message.getId());
    }
    else
    {
      values.putNull("store_message_id");
    }

    values.put("message_date", message.getDate());
    values.put("thread_id", message.getThreadId());
    values.put("address", I18n.normalizeMsisdn(message.getAddress(), true));
    values.put("body", message.getBody());
    values.put("folder", message.getFolder());
    values.put("read", message.getRead());
    values.put("locked", message.isLocked());
    values.put("origin", origin);
    values.put("status", message.getDeliveryStatus());
    // A sent date of 0 is stored as NULL; fillSyncEntryFromCursor maps it back to a null date
    // status.
    values.put("date_status", message.getDateSent() == 0 ? null : message.getDateSent());
    values.put("store_type", message.getType());
    values.put("server_operation", 1);

    Uri uri = context.getContentResolver().insert(MessageSyncProvider.MessageSync.getContentUri(), values);
    return uri != null;
  }

  /**
   * Records the server id the server assigned to a row and marks the row synced (-1). The row is
   * addressed by its _id.
   */
  public static boolean setMessageSynced(Context context, long messageEntryId, int serverMessageId)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), messageEntryId);

    ContentValues values = new ContentValues();
    values.put("server_operation", -1);
    values.put("server_message_id", serverMessageId);

    if (logger.isDebugEnabled())
    {
      logger.debug("set message synced: " + messageEntryId);
    }

    int rowCount;
    // update sync entry using message id
    try
    {
      // The update can throw when another row already holds this server message id.
      rowCount = context.getContentResolver().update(uri, values, null, null);
    }
    catch (Exception e)
    {
      rowCount = 0;

      // Loading the conflicting row also validates it through checkValid, which may itself delete
      // the row or mark it 2. If it comes back null, nothing is retried and the method returns
      // false.
      MessageSyncEntry messageEntry = getServerMessage(context, serverMessageId);
      if (messageEntry != null)
      {
        logger.warn(String.format("conflicting sync entry with server message id %d exists: %d (%d/%d)", serverMessageId,
            messageEntry.getStoreMessageId(), messageEntry.getServerOperation(), messageEntry.getOrigin()));

        // A conflicting row already queued for deletion is removed. Any other conflicting row
        // gives up the server id and is re-queued for insertion. In both cases the server id
        // becomes free for the retry.
        if (messageEntry.getServerOperation() == 2)
        {
          delete(context, serverMessageId);
        }
        else
        {
          setMessageInserted(context, serverMessageId);
        }

        // retry to update
        try
        {
          rowCount = context.getContentResolver().update(uri, values, null, null);
        }
        catch (Exception e2)
        {
          logger.warn("failed to set server message id");
        }
      }
    }

    return rowCount > 0;
  }

  /**
   * Called after a store message changed. MMS entries of type 130 are skipped and report success.
   * Without a sync row a new one is inserted, with origin 3 for MMS and 0 for SMS. An ignored row
   * (-2) is left untouched and false is returned. Otherwise the row is updated; startSync chooses
   * between an immediate sync and a queued one, so exactly one of the two is requested.
   */
  public static boolean setMessageUpdated(Context context, SmsMmsMessage message, boolean startSync)
  {
    // skip notification messages
    if (message.isTypeMms() && message.getMmsMessageType() == 130)
    {
      return true;
    }

    // find sync entry in database
    MessageSyncEntry messageEntry = getMessage(context, message);
    if (messageEntry == null)
    {
      // new entry, insert
      return setMessageInserted(context, message, message.isTypeMms() ? 3 : 0);
    }
    else if (messageEntry.getServerOperation() == -2)
    {
      return false;
    }
    else
    {
      return setMessageUpdated(context, messageEntry, message, !startSync, startSync);
    }
  }

  /**
   * Rows of the thread that reached the server are kept but unlinked and queued for deletion. Rows
   * that never reached the server are removed. Both counts are added, and a thread id of 0 or less
   * does nothing and returns false.
   */
  public static boolean setThreadDeleted(Context context, long threadId, boolean enqueueSync)
  {
    if (threadId > 0)
    {
      Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getThreadUri(), threadId);
      if (uri != null)
      {
        ContentValues values = new ContentValues();
        values.putNull("store_message_id");
        values.put("server_operation", 2);

        String selection = "server_message_id IS NOT NULL";
        int rowCount = context.getContentResolver().update(uri, values, selection, null);

        selection = "server_message_id IS NULL";
        rowCount += context.getContentResolver().delete(uri, selection, null);

        if (rowCount > 0)
        {
          if (enqueueSync)
          {
            // Sync is queued only when some row actually changed, so deleting an empty or unknown
            // thread triggers nothing.
            WakeReceiver.enqueueSync();
          }

          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns true when either update touched a row. Rows already read are excluded by read=0 in
   * both selections, so calling this twice changes nothing the second time.
   */
  public static boolean setThreadRead(Context context, long threadId)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getThreadUri(), threadId);
    if (uri != null)
    {
      ContentValues values = new ContentValues();
      values.put("read", 1);
      values.put("server_operation", 0);

      // the first call marks entries known to both the store and the server as
      // read and queues them for a server update
      String selection = "server_message_id IS NOT NULL AND store_message_id IS NOT NULL AND read=0";
      int rowCount = context.getContentResolver().update(uri, values, selection, null);

      // the second call marks the remaining unread rows as read
      values = new ContentValues();
      values.put("read", 1);

      selection = "(server_message_id IS NULL OR store_message_id IS NULL) AND read=0";
      rowCount += context.getContentResolver().update(uri, values, selection, null);

      if (rowCount > 0)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("set thread read - threadId: " + threadId + ", count: " + rowCount);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Applies every row with pending store work (store_operation not -1) to the device store. It
   * always returns true, whatever was processed.
   */
  public static boolean syncQueuedMessages(Context context)
  {
    // process sync entries with pending store operations
    Cursor cursor = context.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), null,
        "store_operation <> -1", null, null);

    if (logger.isDebugEnabled())
    {
      logger.debug("sync " + cursor.getCount() + " queued messages");
    }

    int count = 0;
    Set<Long> threads = new HashSet<Long>();
    while (cursor.moveToNext())
    {
      MessageSyncEntry messageEntry = getSyncEntryFromCursor(cursor);
      // A row with a server id but no store message came from the server and has to be created on
      // the device.
      if (messageEntry.getServerMessageId() > 0)
      {
        if (messageEntry.getStoreMessageId() == 0)
        {
          // The thread is resolved from the canonical addresses, split out of a possibly grouped
          // address, so the new message lands in the matching conversation.
          long threadId = MessageManager.getThreadIdFromCanonicalAddresses(context,
              MessageUtil.getAddressesFromGroupMms(messageEntry.getAddress()));

          SmsMmsMessage message = new SmsMmsMessage();
          message.setAddress(messageEntry.getAddress());
          message.setThreadId(threadId);
          message.setBody(messageEntry.getBody());
          message.setFolder(messageEntry.getFolder());
          message.setDate(messageEntry.getMessageDate());
          message.setRead(messageEntry.getRead());
          message.setLocked(messageEntry.getLocked());
          message.setDeliveryStatus(messageEntry.getStatus());
          if (messageEntry.getDateStatus() != null)
          {
            message.setDateSent(messageEntry.getDateStatus());
          }

          // MMS rows are rebuilt through MmsConverter and SMS rows are inserted directly. A failed
          // conversion is only logged; the message then has no id, and the row keeps its pending
          // store work for a later run.
          if (messageEntry.isMms())
          {
            try
            {
              MmsConverter.convertToMms(context, message);
            }
            catch (Exception e)
            {
              logger.warn("unable to convert message to mms", e);
            }
          }
          else
          {
            MessageManager.insertMessage(context, message);
          }

          if (message.getId() > 0)
          {
            messageEntry.setThreadId(threadId);
            messageEntry.setStoreMessageId(message.getId());
            messageEntry.setStoreType(message.getType());

            try
            {
              // Both flags are false, so the current server_operation is written back unchanged.
              // Because a store id now exists, store_operation becomes -1, which takes the row out
              // of this queue. The thread is recorded only after this write succeeds.
              updateMessageSyncEntry(context, messageEntry, false, false);
              if (logger.isDebugEnabled())
              {
                logger.debug("inserted new queued message: " + messageEntry);
              }

              threads.add(message.getThreadId());
            }
            catch (SQLiteConstraintException e)
            {
              logger.warn("unable to sync queued message - threadId: " + threadId + ", messageId: " + message.getId()
                  + ", type: " + message.getType(), e);
            }
          }
        }
        else
        {
          // existing message, propagate read state, delivery status, lock and date
          SmsMmsMessage message = MessageManager.getMessage(context, messageEntry.getStoreMessageId(),
              messageEntry.isMms() ? 1 : 0);
          if (message != null)
          {
            // Read state only moves from unread to read; a read store message is never marked
            // unread from here.
            if (messageEntry.getRead() && !message.getRead())
            {
              message.setRead(true);
            }

            // The sent date is copied only together with a changed delivery status, mirroring how
            // the writers store date_status.
            if (messageEntry.getStatus() != message.getDeliveryStatus())
            {
              message.setDeliveryStatus(messageEntry.getStatus());
              if (messageEntry.getDateStatus() != null)
              {
                message.setDateSent(messageEntry.getDateStatus());
              }
            }

            message.setLocked(messageEntry.getLocked());
            message.setDate(messageEntry.getMessageDate());

            // update the store message
            if (MessageManager.updateMessage(context, message, false) > 0)
            {
              updateMessageSyncEntry(context, messageEntry, false, false);
              if (logger.isDebugEnabled())
              {
                logger.debug("updated queued message: " + messageEntry);
              }
            }
          }
        }
      }
      else
      {
        // entry without server id, remove the message from the store
        SmsMmsMessage message = MessageManager.getMessage(context, messageEntry.getStoreMessageId(),
            messageEntry.isMms() ? 1 : 0);
        if (message != null)
        {
          if (MessageManager.deleteMessage(context, message, false, false) > 0)
          {
            deleteById(context, messageEntry.getId());

            if (logger.isDebugEnabled())
            {
              logger.debug("deleted queued message: " + messageEntry);
            }
          }
        }
      }

      // Every 20 processed rows the conversation list is told to refresh. Example: 45 rows
      // broadcast after the 20th and the 40th.
      if (++count % 20 == 0)
      {
        Intent broadcastIntent = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
      }
    }
    cursor.close();

    // Only threads that received newly inserted messages are repaired; updates and deletes do not
    // add threads here. After the repairs the cache is cleared and one final broadcast is sent.
    if (!threads.isEmpty())
    {
      for (Long threadId : threads)
      {
        MessageManager.fixConversation(context, threadId);
      }

      MessageManager.clearConversationListCache();

      Intent broadcastIntent = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
      broadcastIntent.setPackage(context.getPackageName());
      context.sendBroadcast(broadcastIntent);
    }

    return true;
  }

  /**
   * Compares each store conversation with the per-thread totals in the sync table and repairs
   * differences thread by thread. Returns true when any row changed. A null conversation list
   * returns false before anything is written.
   */
  public static boolean updateMessageSyncEntries(Context context)
  {
    // Without default-SMS write access only folders 1 and 2 are counted, and a different
    // conversation source is used. The same where clause is passed to the per-thread resync, so
    // both sides count the same rows.
    boolean hasWriteAccess = App.isDefaultSmsApp(context, false);

    long start = System.currentTimeMillis();
    Map<Long, MessageSyncConversationEntry> threadMap = new HashMap<Long, MessageSyncConversationEntry>();

    // Sync rows without a store message are left out, so they count toward neither the totals nor
    // the resync.
    String where = "store_message_id > 0";
    if (!hasWriteAccess)
    {
      where += " AND folder IN (1,2)";
    }

    Cursor cursor = context.getContentResolver().query(MessageSyncProvider.MessageSyncConversation.getThreadIdUri(),
        null, where, null, null);
    while (cursor.moveToNext())
    {
      MessageSyncConversationEntry conversationEntry = new MessageSyncConversationEntry();
      conversationEntry.setThreadId(cursor.getLong(cursor
          .getColumnIndexOrThrow("thread_id")));
      conversationEntry.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1);
      conversationEntry.setMessageCount(cursor.getInt(cursor
          .getColumnIndexOrThrow("message_count")));

      threadMap.put(conversationEntry.getThreadId(), conversationEntry);
    }
    cursor.close();

    List<Conversation> conversations;
    if (hasWriteAccess)
    {
      conversations = MessageManager.getConversationList(context, false, true, false);
    }
    else
    {
      conversations = MessageManager.getConversationListNonDefault(context);
    }

    if (conversations == null)
    {
      return false;
    }

    boolean updated = false;
    for (Conversation conversation : conversations)
    {
      // Conversations with no messages or no thread id are skipped before their entry is removed
      // from threadMap. Their rows are therefore treated as a deleted thread in the final loop.
      if (conversation.getMessageCount() <= 0 || conversation.getThreadId() <= 0)
      {
        continue;
      }

      // compare local count with sync server count
      MessageSyncConversationEntry conversationEntry = threadMap.remove(conversation.getThreadId());
      if (conversationEntry == null)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("thread is missing - we have do sync threadId:" + conversation.getThreadId());
        }

        if (updateMessageSyncEntries(context, conversation.getThreadId(), where))
        {
          updated = true;
        }
      }
      else
      {
        // A conversation that is fully read in the store while the sync table still has unread
        // rows gets the table marked read. Rows known to both sides are then queued for a server
        // update.
        if (!conversation.hasUnreadMessages() && !conversationEntry.getRead())
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("thread is read - mark as read - threadId:" + conversation.getThreadId());
          }

          if (setThreadRead(context, conversation.getThreadId()))
          {
            updated = true;
          }
        }

        if (conversation.getMessageCount() != conversationEntry.getMessageCount())
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("thread has different message counts - we have do sync threadId:" + conversation.getThreadId()
                + ", conversations: " + conversation.getMessageCount() + ", syncConversations: "
                + conversationEntry.getMessageCount() + ", date: " + new Date(conversation.getDate()));
          }

          // When the counts differ but the resync found nothing to change, the store conversation
          // itself is repaired, but only with write access.
          if (updateMessageSyncEntries(context, conversation.getThreadId(), where))
          {
            updated = true;
          }
          else if (hasWriteAccess)
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("thread has different message counts and we didn't find a difference, so try to fix the conversation");
            }

            MessageManager.fixConversation(context, conversation.getThreadId());
          }
        }
      }
    }

    // take care of deleted threads
    for (long threadId : threadMap.keySet())
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("thread is deleted - threadId:" + threadId);
      }

      if (setThreadDeleted(context, threadId, false))
      {
        updated = true;
      }
    }

    if (logger.isDebugEnabled())
    {
      long end = System.currentTimeMillis();
      logger.debug("updated message sync entries in " + (end - start) + " milliseconds");
    }

    return updated;
  }

  /**
   * Writes every field of the entry to its row, addressed by _id. The address column is not part
   * of this write. Returns true when a row was updated.
   */
  public static boolean updateMessageSyncEntry(Context context, MessageSyncEntry messageEntry,
      boolean storeOperationChanged, boolean recheckOperation)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), messageEntry.getId());
    ContentValues values = new ContentValues();

    // recheckOperation turns a local change into queued server work. A synced row (-1) becomes an
    // update (0). An ignored row (-2) with a store message becomes an insert (1) without a server
    // id and an update (0) with one. Any other value is kept as is.
    if (recheckOperation)
    {
      // synced entry, queue an update
      if (messageEntry.getServerOperation() == -1)
      {
        values.put("server_operation", 0);
      }
      // ignored entry with a store message, queue an insert or an update
      else if (messageEntry.getServerOperation() == -2 && messageEntry.getStoreMessageId() > 0)
      {
        values.put("server_operation",
            messageEntry.getServerMessageId() == 0 ? 1 : 0);
      }
      else
      {
        values.put("server_operation", messageEntry.getServerOperation());
      }
    }
    else
    {
      values.put("server_operation", messageEntry.getServerOperation());
    }

    // When storeOperationChanged is set, store work is queued as 1 if a store message exists,
    // otherwise 0. When it is not set, a linked row has its store work cleared (-1), and an
    // unlinked row keeps its stored store_operation because the column is left out.
    if (storeOperationChanged)
    {
      values.put("store_operation",
          messageEntry.getStoreMessageId() > 0 ? 1 : 0);
    }
    else if (messageEntry.getStoreMessageId() > 0)
    {
      values.put("store_operation", -1);
    }

    // Ids of 0 or less are stored as NULL, which is how the selections in this class ("IS NULL")
    // recognise missing links.
    if (messageEntry.getStoreMessageId() > 0)
    {
      values.put("store_message_id", messageEntry.getStoreMessageId());
    }
    else
    {
      values.putNull("store_message_id");
    }

    if (messageEntry.getServerMessageId() > 0)
    {
      values.put("server_message_id", messageEntry.getServerMessageId());
    }
    else
    {
      values.putNull("server_message_id");
    }

    values.put("message_date", messageEntry.getMessageDate());
    values.put("thread_id", messageEntry.getThreadId());
    values.put("body", messageEntry.getBody());
    values.put("folder", messageEntry.getFolder());
    values.put("read", messageEntry.getRead());
    values.put("locked", messageEntry.getLocked());
    values.put("status", messageEntry.getStatus());
    values.put("mms_message_id", messageEntry.getMmsMessageId());
    values.put("attachment_id", messageEntry.getAttachmentId());
    values.put("origin", messageEntry.getOrigin());
    values.put("store_type", messageEntry.getStoreType());
    values.put("date_status", messageEntry.getDateStatus());

    return context.getContentResolver().update(uri, values, null, null) > 0;
  }

  /**
   * Fills only the address, body and, for MMS rows, the MMS id that the entry lacks; existing
   * values are never overwritten. When nothing is missing, no update is issued and false is
   * returned.
   */
  public static boolean updateOldEntry(Context context, MessageSyncEntry oldMessageEntry, SmsMmsMessage message)
  {
    // make sure message details have been loaded
    if (message.getId() > 0 && message.isTypeMms() && !message.isMmsDetailsLoaded())
    {
      // MMS details are loaded first so that getMmsMessageId has a value to copy.
      MessageManager.loadMmsDetails(context, message);
    }

    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), oldMessageEntry.getId());
    ContentValues values = new ContentValues();

    // add missing address, body or mms message id
    if (oldMessageEntry.getAddress() == null)
    {
      // The in-memory entry is changed before the write, so it keeps the new values even if the
      // update below fails.
      oldMessageEntry.setAddress(I18n.normalizeMsisdn(message.getAddress(), true));
      values.put("address", oldMessageEntry.getAddress());
    }
    if (oldMessageEntry.getBody() == null)
    {
      oldMessageEntry.setBody(message.getBody());
      values.put("body", oldMessageEntry.getBody());
    }
    if (oldMessageEntry.isMms() && oldMessageEntry.getMmsMessageId() == null)
    {
      oldMessageEntry.setMmsMessageId(message.getMmsMessageId());
      values.put("mms_message_id", oldMessageEntry.getMmsMessageId());
    }

    if (values.size() > 0)
    {
      try
      {
        int rowCount = context.getContentResolver().update(uri, values, null, null);
        if (logger.isDebugEnabled())
        {
          logger.debug("old entry updated: " + oldMessageEntry.getStoreMessageId() + ", address: " + message.getAddress()
              + ", " + rowCount);
        }

        return rowCount > 0;
      }
      catch (Exception e)
      {
        logger.warn("unable to update old entry");
      }
    }

    return false;
  }

  /**
   * Inserts a fresh row for a store message and returns it as an entry, or null when the insert
   * produced no URI. The message's own id decides the store side: 0 means the message is not in
   * the store yet, so store insertion is queued (1); otherwise nothing is pending (-1).
   */
  public static MessageSyncEntryMessage createMessage(Context context, SmsMmsMessage message, int serverMessageId, int origin,
      Long dateStatus, boolean uploadAttachment)
  {
    // make sure message details have been loaded
    if (message.getId() > 0 && message.isTypeMms() && !message.isMmsDetailsLoaded())
    {
      MessageManager.loadMmsDetails(context, message);
    }
    ContentValues values = new ContentValues();

    if (message.getId() > 0)
    {
      values.put("store_message_id", message.getId());
    }
    else
    {
      values.putNull("store_message_id");
    }

    values.put("message_date", message.getDate());
    values.put("thread_id", message.getThreadId());

    if (serverMessageId > 0)
    {
      values.put("server_message_id", serverMessageId);
    }
    else
    {
      values.putNull("server_message_id");
    }

    values.put("address", I18n.normalizeMsisdn(message.getAddress(), true));
    values.put("body", message.getBody());
    values.put("folder", message.getFolder());
    values.put("read", message.getRead());
    values.put("locked", message.isLocked());
    values.put("origin", origin);
    values.put("status", message.getDeliveryStatus());
    values.put("mms_message_id", message.getMmsMessageId());
    values.put("store_type", message.getType());
    values.put("date_status", dateStatus);

    if (message.getId() == 0)
    {
      values.put("store_operation", 1);
    }
    else
    {
      values.put("store_operation", -1);
    }

    // The server side is chosen in this order: a known server id means already synced (-1).
    // Otherwise uploadAttachment marks the row ignored (-2), so it waits for a later promotion to
    // insert. Only when uploadAttachment is false is the insert queued directly (1).
    if (serverMessageId > 0)
    {
      values.put("server_operation", -1);
    }
    else if (uploadAttachment)
    {
      values.put("server_operation", -2);
    }
    else
    {
      values.put("server_operation", 1);
    }

    Uri uri = context.getContentResolver().insert(MessageSyncProvider.MessageSync.getContentUri(), values);

    if (logger.isDebugEnabled())
    {
      logger.debug("created sync message: " + message.getId());
    }

    if (uri != null)
    {
      // Origin 2 combined with folder 1 is the only case that touches routing. 900000 ms is 15
      // minutes. Example: a message 5 minutes old from a contact who is not available has that
      // address's last routing update reset to 0.
      if (origin == 2 && message.getFolder() == 1)
      {
        // reset the routing timestamp for recent incoming messages from
        // contacts that are not available
        if (System.currentTimeMillis() - message.getDate() < 900000L
            && !FriendsCache.isFriendAvailable(message.getAddress()))
        {
          RoutingUtil.setLastUpdate(context, message.getAddress(), 0L);
        }
      }

      MessageSyncEntryMessage messageEntry = new MessageSyncEntryMessage();
      // The new row id is parsed from the last path segment of the returned URI, so the provider
      // must return a URI ending in the numeric _id.
      messageEntry.setId(Long.parseLong(uri.getLastPathSegment()));
      messageEntry.setStoreMessageId(message.getId());
      messageEntry.setMessageDate(message.getDate());
      messageEntry.setDateStatus(dateStatus);
      messageEntry.setThreadId(message.getThreadId());
      messageEntry.setServerMessageId(serverMessageId);
      messageEntry.setAddress(message.getAddress());
      messageEntry.setBody(message.getBody());
      messageEntry.setFolder(message.getFolder());
      messageEntry.setRead(message.getRead());
      messageEntry.setLocked(message.isLocked());
      messageEntry.setOrigin(origin);
      messageEntry.setStatus(message.getDeliveryStatus());
      messageEntry.setMmsMessageId(message.getMmsMessageId());
      messageEntry.setStoreType(message.getType());
      messageEntry.setStoreOperation(-1);
      messageEntry.setServerOperation(-1);

      return messageEntry;
    }
    else
    {
      return null;
    }
  }

  /**
   * A message id of 0 or less, or a message without a sync row, counts as success because nothing
   * needs deleting. Otherwise the row is deleted or queued for deletion; status 47 starts a sync
   * at once, and any other status only queues one.
   */
  public static boolean setMessageDeleted(Context context, long messageId, int messageType)
  {
    // set to delete on sync server
    MessageSyncEntry messageEntry = messageId > 0 ? MessageSyncUtil.getMessage(context, messageId, messageType) : null;
    return messageEntry == null
        || setMessageDeleted(context, messageEntry, true, messageEntry.getStatus() == 47);
  }

  private MessageSyncUtil()
  {
  }

  /**
   * Records a store message as ignored (-2): it is tracked but not queued for the server.
   * setMessageUpdated leaves such rows alone, and the setIgnoredMessagesInserted variants later
   * move rows with attachment_id 0 into the insert queue.
   */
  public static boolean setMessageIgnored(Context context, SmsMmsMessage message, int origin, long attachmentId)
  {
    // make sure message details have been loaded
    if (message.getId() > 0 && message.isTypeMms() && !message.isMmsDetailsLoaded())
    {
      MessageManager.loadMmsDetails(context, message);
    }
    ContentValues values = new ContentValues();

    if (message.getId() > 0)
    {
      values.put("store_message_id", message.getId());
    }
    else
    {
      values.putNull("store_message_id");
    }

    values.put("message_date", message.getDate());
    values.put("thread_id", message.getThreadId());
    values.put("address", I18n.normalizeMsisdn(message.getAddress(), true));
    values.put("body", message.getBody());
    values.put("folder", message.getFolder());
    values.put("read", message.getRead());
    values.put("locked", message.isLocked());
    values.put("origin", origin);
    values.put("attachment_id", attachmentId);
    values.put("status", message.getDeliveryStatus());
    // A sent date of 0 is stored as NULL, the same convention as setMessageInserted.
    values.put("date_status", message.getDateSent() == 0 ? null : message.getDateSent());
    values.put("store_type", message.getType());
    values.put("server_operation", -2);

    Uri uri = context.getContentResolver().insert(MessageSyncProvider.MessageSync.getContentUri(), values);
    return uri != null;
  }

  /**
   * Removes the row for a store message outright, without queuing any server delete.
   */
  public static boolean delete(Context context, SmsMmsMessage message)
  {
    return delete(context, message.getId(), message.getType());
  }

  public static boolean delete(Context context, long messageId, int messageType)
  {
    // Store ids are only unique together with their type, the same id:type pairing
    // updateMessageSyncEntries uses as a map key. The store_type filter therefore keeps an SMS and
    // an MMS with the same id apart.
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getMessageUri(), messageId);
    return context.getContentResolver().delete(uri,
        "store_type=" + Integer.toString(messageType), null) > 0;
  }

  /**
   * Rows without a server id are removed, since the server never saw them. Rows with one are
   * unlinked and queued as 2. A sync is triggered only if a row changed, and startSync takes
   * precedence over enqueueSync.
   */
  public static boolean setMessageDeleted(Context context, MessageSyncEntry messageEntry, boolean enqueueSync,
      boolean startSync)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), messageEntry.getId());

    int rowCount;
    if (messageEntry.getServerMessageId() == 0)
    {
      // new sync entry (without a server id), just delete
      rowCount = context.getContentResolver().delete(uri, null, null);
    }
    else
    {
      // set to delete on sync server
      ContentValues values = new ContentValues();
      values.putNull("store_message_id");
      values.put("server_operation", 2);

      rowCount = context.getContentResolver().update(uri, values, null, null);
    }

    if (rowCount > 0)
    {
      if (startSync)
      {
        DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
      }
      else if (enqueueSync)
      {
        WakeReceiver.enqueueSync();
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * A null message yields null; otherwise the lookup uses the message's store id and type.
   */
  public static MessageSyncEntry getMessage(Context context, SmsMmsMessage message)
  {
    return message == null ? null : getMessage(context, message.getId(), message.getType());
  }

  /**
   * Does the same as the no-argument variant, but only for the given row ids, joined with commas
   * into an IN list. Example: ids 3 and 7 give "_id IN (3,7)".
   */
  public static boolean setIgnoredMessagesInserted(Context context, List<Long> idList)
  {
    ContentValues values = new ContentValues();
    values.put("server_operation", 1);

    String where = "server_message_id IS NULL AND store_message_id IS NOT NULL AND server_operation=-2 AND attachment_id=0 AND _id IN ("
        + StringUtil.join(",", idList) + ")";

    int rowcount = context.getContentResolver().update(MessageSyncProvider.MessageSync.getContentUri(), values, where, null);
    if (rowcount > 0)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("set ignored messages inserted - count: " + rowcount);
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns the first row whose store id and type match, or null.
   */
  public static MessageSyncEntry getMessage(Context context, long messageId, int messageType)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getMessageUri(), messageId);
    Cursor cursor = context
        .getContentResolver()
        .query(uri, null, "store_type=" + Integer.toString(messageType), null, null);

    MessageSyncEntry messageEntry = cursor.moveToNext() ? getSyncEntryFromCursor(cursor) : null;
    cursor.close();

    return messageEntry;
  }

  /**
   * Applies a store message's current state to an existing row with a partial update: only the
   * columns put below change. Returns true when a row was updated, after requesting an immediate
   * or a queued sync according to the flags.
   */
  public static boolean setMessageUpdated(Context context, MessageSyncEntry messageEntry, SmsMmsMessage message,
      boolean enqueueSync, boolean startSync)
  {
    // make sure message details have been loaded
    if (message.getId() > 0 && message.isTypeMms() && !message.isMmsDetailsLoaded())
    {
      MessageManager.loadMmsDetails(context, message);
    }

    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getContentUri(), messageEntry.getId());
    ContentValues values = new ContentValues();

    // add the store message id if missing
    if (messageEntry.getStoreMessageId() == 0 && message.getId() > 0)
    {
      messageEntry.setStoreMessageId(message.getId());
      messageEntry.setStoreType(message.getType());

      values.put("store_message_id", messageEntry.getStoreMessageId());
      values.put("store_type", messageEntry.getStoreType());
    }

    // local change on a synced entry, queue an update
    if (messageEntry.getServerOperation() == -1)
    {
      values.put("server_operation", 0);
    }
    // ignored entry with a store message, queue an insert or an update
    else if (messageEntry.getServerOperation() == -2
        && messageEntry.getStoreMessageId() > 0)
    {
      values.put("server_operation",
          messageEntry.getServerMessageId() == 0 ? 1 : 0);
    }

    // set thread id if missing
    if (messageEntry.getThreadId() == 0)
    {
      values.put("thread_id", message.getThreadId());
    }

    // add missing address or body
    if (messageEntry.getAddress() == null)
    {
      values.put("address", I18n.normalizeMsisdn(message.getAddress(), true));
    }
    if (messageEntry.getBody() == null)
    {
      values.put("body", message.getBody());
    }

    values.put("message_date", message.getDate());
    values.put("folder", message.getFolder());
    values.put("read", message.getRead());
    values.put("locked", message.isLocked());
    values.put("mms_message_id", message.getMmsMessageId());
    // Status and its date are written only when the delivery status changed, so an unchanged
    // status keeps its stored date_status.
    if (messageEntry.getStatus() != message.getDeliveryStatus())
    {
      values.put("status", message.getDeliveryStatus());
      values.put("date_status", message.getDateSent() == 0 ? null : message.getDateSent());
    }

    int rowCount;
    try
    {
      // The update can throw when another row already holds this store id, for example when the
      // store id was just added above. That case is logged and yields false.
      rowCount = context.getContentResolver().update(uri, values, null, null);

      if (logger.isDebugEnabled())
      {
        logger.debug("set message sync updated: " + messageEntry.getStoreMessageId() + ", " + rowCount);
      }

      if (rowCount > 0)
      {
        if (startSync)
        {
          DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
        }
        else if (enqueueSync)
        {
          WakeReceiver.enqueueSync();
        }

        return true;
      }
    }
    catch (Exception e)
    {
      logger.warn(String.format("conflicting sync entry with message id %d exists: %d (%d/%d)", message.getId(),
          messageEntry.getStoreMessageId(), messageEntry.getServerOperation(), messageEntry.getOrigin()));
    }

    return false;
  }

  /**
   * Does the same as the no-argument variant, but only for rows strictly newer than maxAge, a date
   * concatenated into the SQL.
   */
  public static boolean setIgnoredMessagesInserted(Context context, long maxAge)
  {
    ContentValues values = new ContentValues();
    values.put("server_operation", 1);

    // only entries newer than the given date
    String where = "server_message_id IS NULL AND store_message_id IS NOT NULL AND server_operation=-2 AND attachment_id=0 AND message_date > "
        + maxAge;

    int rowcount = context.getContentResolver().update(MessageSyncProvider.MessageSync.getContentUri(), values, where, null);
    if (rowcount > 0)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("set ignored messages inserted newer than " + maxAge + " - count: " + rowcount);
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Updates the entry in memory only when the row was written, so the caller's object matches the
   * table on both outcomes.
   */
  public static boolean setMessageSynced(Context context, MessageSyncEntry messageEntry, int serverMessageId)
  {
    if (setMessageSynced(context, messageEntry.getId(), serverMessageId))
    {
      messageEntry.setServerMessageId(serverMessageId);
      messageEntry.setServerOperation(-1);

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Frees a server id held by a row: the row loses server_message_id and is queued for a fresh
   * server insert. setMessageSynced uses this to resolve a conflict before retrying.
   */
  public static boolean setMessageInserted(Context context, int serverMessageId)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getServerMessageUri(), serverMessageId);
    ContentValues values = new ContentValues();
    values.put("server_operation", 1);
    values.putNull("server_message_id");
    return context.getContentResolver().update(uri, values, null, null) > 0;
  }

  /**
   * A change in read, locked or delivery status leads to a partial update with no sync requested.
   * Otherwise a row with no store message is linked to it. The link path always returns false,
   * even when linking succeeded.
   */
  public static boolean updateMessageSyncEntry(Context context, MessageSyncEntry oldEntry, SmsMmsMessage message)
  {
    if (message.getRead() != oldEntry.getRead() || message.isLocked() != oldEntry.getLocked()
        || message.getDeliveryStatus() != oldEntry.getStatus())
    {
      return setMessageUpdated(context, oldEntry, message, false, false);
    }
    else
    {
      if (oldEntry.getStoreMessageId() == 0)
      {
        // link the message id if missing
        linkMessage(context, oldEntry, message);
      }

      return false;
    }
  }

  /**
   * Reconciles one thread. Rows matching the caller's where clause are keyed by "storeId:type"
   * (for example "42:1"), then each store message in the thread is matched against that map. If
   * two rows share a key, only the last one read is kept, and the earlier one is neither updated
   * nor deleted here.
   */
  public static boolean updateMessageSyncEntries(Context context, long threadId, String where)
  {
    Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.getThreadUri(), threadId);
    if (uri != null)
    {
      boolean updated = false;

      Map<String, MessageSyncEntry> syncMessageMap = new HashMap<String, MessageSyncEntry>();
      Cursor cursor = context.getContentResolver().query(uri, null, where, null, null);
      while (cursor.moveToNext())
      {
        MessageSyncEntry messageEntry = getSyncEntryFromCursor(cursor);
        syncMessageMap.put(messageEntry.getStoreMessageId() + ":" + messageEntry.getStoreType(), messageEntry);
      }
      cursor.close();

      // Notification MMS (type 130) are skipped, matching setMessageUpdated, so they never get
      // rows and never count as unmatched.
      Collection<SmsMmsMessage> messages = MessageManager.getMessages(context, threadId, null);
      if (logger.isDebugEnabled())
      {
        logger.debug("update message sync entries for thread " + threadId + " - messages: " + messages.size()
            + ", sync entries: " + syncMessageMap.size());
      }

      for (SmsMmsMessage message : messages)
      {
        // skip notification messages
        if (message.isTypeMms() && message.getMmsMessageType() == 130)
        {
          continue;
        }
        else if (message.isTypeMms() && !message.isMmsDetailsLoaded())
        {
          MessageManager.loadMmsDetails(context, message);
        }

        // Removing matched rows from the map leaves only rows whose store message no longer
        // exists.
        MessageSyncEntry messageEntry = syncMessageMap.remove(message.getId() + ":" + message.getType());
        if (messageEntry != null)
        {
          if (updateMessageSyncEntry(context, messageEntry, message))
          {
            updated = true;
          }
        }
        else
        {
          // A store message without a row is handed to MessageUtil.updateInsertMessageSync, which
          // decides how the row is created or linked.
          if (MessageUtil.updateInsertMessageSync(context, message))
          {
            updated = true;
          }
        }
      }

      // take care of deleted messages not removed by thread delete
      for (MessageSyncEntry messageEntry : syncMessageMap.values())
      {
        if (MessageSyncUtil.setMessageDeleted(context, messageEntry, false, false))
        {
          updated = true;
        }
      }

      return updated;
    }
    else
    {
      return false;
    }
  }
}
