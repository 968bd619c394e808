/*
 * Reads and writes the Android SMS and MMS content providers and turns their rows into
 * Conversation and SmsMmsMessage objects for the rest of the library. It also sends in-package
 * broadcasts after changes and reports read, lock, insert and delete changes to MessageSyncUtil.
 * Conversations are cached in two static structures: an ordered list of thread ids and a map from
 * thread id to Conversation. Both are guarded by the list's monitor, and the list being empty
 * marks the cache as stale, so any write here clears the list and the next getConversationList
 * reloads from the provider. Canonical recipient addresses have their own cache, filled in bulk on
 * first use. Provider writes are wrapped in ListenerService.stopListening/startListening pairs.
 * SMS dates are kept in milliseconds and MMS dates in seconds, so MMS values are multiplied or
 * divided by 1000 at every boundary.
 */
package com.zenmevia.android.lib.messaging;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Patterns;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactList;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.listener.ListenerService;
import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.zenmevia.android.lib.messaging.transaction.CompatPduPersister;
import com.zenmevia.android.lib.util.Cache;
import com.zenmevia.android.lib.util.ContentResolverUtil;
import com.zenmevia.android.lib.util.EntryListener;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.theme.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Every member is static, so the caches below are shared by all callers in the process. The lint
 * suppression covers the API-level checks that the Telephony constants used throughout would
 * otherwise trigger.
 */
@SuppressLint("NewApi")
public class MessageManager
{
  /**
   * Thread-wide URI of the combined SMS/MMS provider. With a thread id appended it serves
   * conversation queries, whole-thread deletes and the read update in setConversationRead; bare,
   * it is the URI that registerObserver watches.
   */
  private static final Uri URI_MMSSMS_CONVERSATION = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
  /**
   * Thread-list variant queried by getConversation and getConversationList. Its columns (date,
   * read, message_count, has_attachment, snippet, snippet_cs, recipient_ids) are what
   * getConversationFromCursor reads by name.
   */
  private static final Uri URI_MMSSMS_CONVERSATION_SIMPLE = URI_MMSSMS_CONVERSATION.buildUpon()
                                                                                   .appendQueryParameter("simple",
                                                                                                         "true")
                                                                                   .build();
  /**
   * Single-row canonical address endpoint. A recipient id is appended as a path segment both for
   * the fallback lookup in getCanonicalAddress and for the write in updateCanonicalAddress.
   */
  private static final Uri URI_CANONICAL_ADDRESS = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI,
                                                                        "canonical-address");
  /**
   * Bulk canonical address table. It is read once into CANONCIAL_ADDRESS_CACHE, and
   * getCanonicalAddress assumes column 0 holds the id and column 1 the address.
   */
  private static final Uri URI_CANONICAL_ADDRESSES = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI,
                                                                          "canonical-addresses");
  /**
   * Thread-id lookup endpoint. getThreadIdFromCanonicalAddresses appends one "recipient" query
   * parameter per address and reads _id from the first returned row.
   */
  private static final Uri URI_THREAD_ID = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI, "threadID");

  /**
   * Projection for the mixed conversation cursor that getMessageFromCursor reads purely by
   * position. The trailing index comments must stay in step with the indices used there: inserting
   * a column anywhere but the end shifts every later index. Column 0, transport_type, selects the
   * SMS or MMS branch.
   */
  private static final String[] SMS_MMS_PROJECTION = new String[] { "transport_type", // 0
                                                                   BaseColumns._ID, // 1
                                                                   Telephony.TextBasedSmsColumns.THREAD_ID, // 2
                                                                   "normalized_date", // 3
                                                                   Telephony.TextBasedSmsColumns.READ, // 4
                                                                   "locked", // 5
                                                                   Telephony.TextBasedSmsColumns.ADDRESS, // 6
                                                                   Telephony.TextBasedSmsColumns.TYPE, // 7
                                                                   Telephony.TextBasedSmsColumns.BODY, // 8
                                                                   "person", // 9
                                                                   Telephony.TextBasedSmsColumns.STATUS, // 10
                                                                   Telephony.BaseMmsColumns.MESSAGE_BOX, // 11
                                                                   Telephony.BaseMmsColumns.MESSAGE_TYPE, // 12
                                                                   Telephony.BaseMmsColumns.SUBJECT, // 13
                                                                   Telephony.BaseMmsColumns.SUBJECT_CHARSET, // 14
                                                                   Telephony.BaseMmsColumns.DELIVERY_REPORT, // 15
                                                                   Telephony.BaseMmsColumns.STATUS, // 16
                                                                   Telephony.BaseMmsColumns.RESPONSE_STATUS, // 17
                                                                   Telephony.BaseMmsColumns.MESSAGE_SIZE, // 18
                                                                   "date_sent" // 19
    };

  /**
   * Positional projection for SMS-only cursors, read by getMessageFromSmsCursor. It is shared by
   * draft, unread, search and single-message queries, so its order must not change without
   * updating that method.
   */
  private static final String[] SMS_PROJECTION = new String[] { BaseColumns._ID, // 0
                                                                Telephony.TextBasedSmsColumns.THREAD_ID, // 1
                                                                Telephony.TextBasedSmsColumns.DATE, // 2
                                                                Telephony.TextBasedSmsColumns.READ, // 3
                                                                Telephony.TextBasedSmsColumns.ADDRESS, // 4
                                                                Telephony.TextBasedSmsColumns.TYPE, // 5
                                                                Telephony.TextBasedSmsColumns.BODY, // 6
                                                                "person", // 7
                                                                Telephony.TextBasedSmsColumns.STATUS, // 8
                                                                "locked", // 9
                                                                "date_sent" // 10
    };

  /**
   * Positional projection for MMS-only cursors, read by getMessageFromMmsCursor. Its date and
   * date_sent columns come back in seconds and are scaled to milliseconds by the reader.
   */
  private static final String[] MMS_PROJECTION = new String[] { BaseColumns._ID, // 0
                                                                Telephony.TextBasedSmsColumns.THREAD_ID, // 1
                                                                Telephony.TextBasedSmsColumns.DATE, // 2
                                                                Telephony.TextBasedSmsColumns.READ, // 3
                                                                Telephony.BaseMmsColumns.MESSAGE_BOX, // 4
                                                                Telephony.BaseMmsColumns.MESSAGE_TYPE, // 5
                                                                Telephony.BaseMmsColumns.SUBJECT, // 6
                                                                Telephony.BaseMmsColumns.SUBJECT_CHARSET, // 7
                                                                Telephony.BaseMmsColumns.DELIVERY_REPORT, // 8
                                                                Telephony.BaseMmsColumns.STATUS, // 9
                                                                "locked", // 10
                                                                Telephony.BaseMmsColumns.MESSAGE_SIZE, // 11
                                                                Telephony.BaseMmsColumns.RESPONSE_STATUS, // 12
                                                                "date_sent" // 13
    };

  /**
   * Matches a whole "display name <address>" string. The name is either a quoted run or a run
   * without angle brackets or quotes, with optional surrounding whitespace. Group 2 captures the
   * part inside the brackets, for example "\"Team\" <box@host>" yields box@host.
   */
  private static final Pattern NAME_ADDR_EMAIL_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

  /**
   * Set after the first bulk load attempt even when that attempt failed.
   * clearCanoncialAddressCache does not reset it, so after a flush the cache is refilled one id at
   * a time through the single-row endpoint.
   */
  private static boolean cacheInitialized = false;
  /**
   * Maps canonical address ids, as found in a thread's recipient_ids, to the address strings they
   * stand for.
   */
  private static final Cache<String, String> CANONCIAL_ADDRESS_CACHE = new Cache<String, String>();
  /**
   * Thread id to Conversation. getConversationList replaces its contents on every rebuild, but it
   * passes any existing object back into getConversationFromCursor. As a result, the same
   * Conversation instance is refreshed in place, and callers holding a reference see the new
   * values.
   */
  private static final Map<Long, Conversation> CONVERSATIONS_CACHE = new HashMap<Long, Conversation>();
  /**
   * Thread ids in display order. An empty list means the cache must be rebuilt, and the list
   * object itself is the monitor that guards both it and CONVERSATIONS_CACHE.
   */
  private static final ArrayList<Long> CONVERSATION_LIST_CACHE = new ArrayList<Long>();
  private static Logger logger = Logger.getLogger(MessageManager.class);

  /**
   * Tells in-package receivers that a message's delivery state changed. setPackage limits the
   * broadcast to this application.
   */
  public static void broadcastMessageDeliveryStatusUpdate(Context context, SmsMmsMessage message)
  {
    Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_DELIVERED");
    intent.putExtra("message_id", message.getId());
    intent.putExtra("thread_id", message.getThreadId());
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  /**
   * Inserts the versioned welcome text at most once per distinct version string. The version is
   * compared against the one stored in account preferences.
   */
  public static void checkWelcomeMessage(Context context)
  {
    String version = null;
    // A missing resource leaves version null, which turns the whole method into a no-op instead of
    // failing.
    try
    {
      version = context.getString(R.string.versioned_welcome_message_version);
    }
    catch (Resources.NotFoundException nfe)
    {
    }
    if (version != null && version.length() > 0)
    {
      AccountPreferences accountPreferences = App.getAccountPreferences();
      if (!TextUtils.equals(version, accountPreferences.getInsertedWelcomeMessageVersion()))
      {
        // The new version is stored before the insert is attempted, so a failed insert is not
        // retried on the next call for the same version.
        accountPreferences.setInsertedWelcomeMessageVersion(version);
        insertWelcomeMessage(context, context.getString(R.string.versioned_welcome_message_text));
      }
    }
  }

  /**
   * Only empties the entries. cacheInitialized stays true, so the bulk reload does not run again,
   * and later lookups go through the single-row query.
   */
  public static void clearCanoncialAddressCache()
  {
    CANONCIAL_ADDRESS_CACHE.flush();
  }

  /**
   * Clearing the id list is enough to invalidate the conversation cache. getConversation and
   * getConversationList both treat an empty list as stale, even though CONVERSATIONS_CACHE keeps
   * its old objects for reuse.
   */
  public static void clearConversationListCache()
  {
    synchronized (CONVERSATION_LIST_CACHE)
    {
      if (CONVERSATION_LIST_CACHE.size() > 0)
      {
        CONVERSATION_LIST_CACHE.clear();
      }
    }
  }

  /**
   * Deletes a whole thread and returns the provider's row count. A non-positive threadId returns 0
   * without touching anything. When withLocked is false, only rows with locked=0 are removed.
   */
  public static int deleteConversation(final Context context, long threadId, boolean withLocked)
  {
    int numDeleted = 0;
    if (threadId > 0)
    {
      // The delete runs between stopListening and startListening, the same bracket used around
      // every provider write in this class.
      ListenerService.stopListening();
      numDeleted = context.getContentResolver()
                          .delete(ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, threadId),
                                  withLocked ? null : Telephony.TextBasedSmsColumns.LOCKED + "=0", null);
      ListenerService.startListening();
      if (logger.isDebugEnabled()) logger.debug("deleted conversation: " + numDeleted);
      // Both caches are cleared because the thread's recipients and its position in the list may
      // no longer exist.
      clearCanoncialAddressCache();
      clearConversationListCache();

      // In-package broadcast carrying the thread id, so open screens can react to the removal.
      Intent intent = new Intent("com.zenmevia.android.lib.CONVERSATION_DELETE");
      intent.putExtra("thread_id", threadId);
      intent.setPackage(context.getPackageName());
      context.sendBroadcast(intent);

      // Recorded for sync after the provider delete, whatever the delete count was.
      MessageSyncUtil.setThreadDeleted(context, threadId, true);

      MessageNotification.updateNotificationSafe(context);
    }
    return numDeleted;
  }

  /**
   * Convenience overload that always reports the deletion to sync.
   */
  public static int deleteMessage(Context context, SmsMmsMessage message, boolean send)
  {
    return deleteMessage(context, message, send, true);
  }

  /**
   * Trims message history in two passes when both the auto-delete and notification preferences are
   * on. The first pass trims each conversation to the per-thread limit. The second pass trims all
   * unlocked SMS and MMS to the total limit. Locked rows are never selected for deletion.
   */
  public static void deleteOldMessages(final Context context)
  {
    AccountPreferences accountPreferences = App.getAccountPreferences();
    int limit = accountPreferences.getAutoDeleteSmsLimit();
    int totalLimit = accountPreferences.getAutoDeleteSmsTotalLimit();
    if (accountPreferences.isAutoDeleteEnabled() && accountPreferences.isNotificationEnabled())
    {
      // Uses the cached conversation list, without resolving contacts, only to get thread ids and
      // message counts.
      List<Conversation> conversations = getConversationList(context, false);

      ContentResolver resolver = context.getContentResolver();

      int messageCount = 0;
      // per conversation
      for (Conversation conversation : conversations)
      {
        // Conversations under the limit are not touched; their full message count goes into the
        // running total for the second pass.
        if (conversation.getMessageCount() < limit)
        {
          messageCount += conversation.getMessageCount();
        }
        else
        {
          // get date of message at limit
          Cursor cursor = null;
          Uri uri = ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, conversation.getThreadId());
          try
          {
            // Newest first and unlocked only, so the row reached by cursor.move(limit) is the
            // oldest message that must be kept.
            cursor = ContentResolverUtil.query(resolver, uri, new String[] { "normalized_date" },
                                               Telephony.TextBasedSmsColumns.LOCKED + "=0", null,
                                               "normalized_date DESC");
            if (cursor != null)
            {
              long last = 0;
              int count = cursor.getCount();
              // Worked example: limit 100 and 130 unlocked rows. move(100) from before the first
              // row lands on index 99, the 100th newest, and its date becomes last. Deleting date
              // < last then keeps the 100 newest plus any older rows that share that exact date.
              if (count - limit > 0)
              {
                cursor.move(limit);
                last = cursor.getLong(0);
                // delete all older
                Uri threadUri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI,
                                                           conversation.getThreadId());
                ListenerService.stopListening();
                // SMS rows are deleted through the SMS thread URI with a millisecond date bound.
                // MMS rows are deleted by thread_id with the same bound divided by 1000, because
                // the MMS table stores seconds.
                long numDeletedSms = resolver.delete(threadUri, Telephony.TextBasedSmsColumns.LOCKED + "=0 AND "
                                                                + Telephony.TextBasedSmsColumns.DATE + "<" + last,
                                                     null);
                long numDeletedMms = resolver.delete(Telephony.Mms.CONTENT_URI, Telephony.BaseMmsColumns.THREAD_ID + "="
                                                                                + conversation.getThreadId() + " AND "
                                                                                + Telephony.BaseMmsColumns.LOCKED
                                                                                + "=0 AND "
                                                                                + Telephony.BaseMmsColumns.DATE + "<"
                                                                                + (int)(last / 1000), null);
                ListenerService.startListening();

                if (logger.isDebugEnabled())
                  logger.debug(String.format("thread %d: deleted %d sms and %d mms of %d messages",
                                             conversation.getThreadId(), numDeletedSms, numDeletedMms,
                                             conversation.getMessageCount()));
                // After trimming, the thread is counted as holding exactly limit messages towards
                // the total.
                messageCount += limit;
              }
              else
              {
                // A conversation at or just above the limit by message_count but with no more than
                // limit unlocked rows is counted by its unlocked rows, and nothing is deleted.
                messageCount += cursor.getCount();
              }
            }
          }
          finally
          {
            if (cursor != null) cursor.close();
          }
        }
      }

      // The global pass only runs when the estimated kept total exceeds totalLimit, which avoids
      // reading every date when there is nothing to trim.
      if (messageCount > totalLimit)
      {
        // Collects the dates of all unlocked SMS and MMS in milliseconds so the two tables can be
        // ranked together.
        ArrayList<Long> dates = new ArrayList<Long>();
        // sort all
        Cursor cursor1 = null;
        try
        {
          cursor1 = ContentResolverUtil.query(resolver, Telephony.Sms.CONTENT_URI,
                                              new String[] { Telephony.TextBasedSmsColumns.DATE },
                                              Telephony.TextBasedSmsColumns.LOCKED + "=0", null, null);
          if (cursor1 != null)
          {
            while (cursor1.moveToNext())
            {
              dates.add(cursor1.getLong(0));
            }
          }
          cursor1.close();
          cursor1 = ContentResolverUtil.query(resolver, Telephony.Mms.CONTENT_URI,
                                              new String[] { Telephony.BaseMmsColumns.DATE },
                                              Telephony.BaseMmsColumns.LOCKED + "=0", null, null);
          if (cursor1 != null)
          {
            while (cursor1.moveToNext())
            {
              // MMS dates are stored in seconds, so they are scaled by 1000 to sort correctly
              // against SMS dates.
              dates.add(cursor1.getLong(0) * 1000);
            }
          }

          // Rechecked against the real number of unlocked rows, which can differ from the estimate
          // built from conversation counts.
          if (dates.size() > totalLimit)
          {
            Collections.sort(dates);
            // Sorted ascending, the element at size - totalLimit is the oldest one to keep. For
            // example, 620 dates and totalLimit 500 gives index 120, and deleting everything older
            // keeps indices 120 to 619, which is 500 messages plus any ties.
            long last = dates.get(dates.size() - totalLimit);
            ListenerService.stopListening();
            long numDeletedSms = resolver.delete(Telephony.Sms.CONTENT_URI, Telephony.TextBasedSmsColumns.LOCKED
                                                                            + "=0 AND "
                                                                            + Telephony.TextBasedSmsColumns.DATE + "<"
                                                                            + last, null);
            // Same cutoff as the SMS delete, converted to seconds with an int cast for the MMS
            // date column.
            long numDeletedMms = resolver.delete(Telephony.Mms.CONTENT_URI, Telephony.BaseMmsColumns.LOCKED
                                                                            + "=0 AND " + Telephony.BaseMmsColumns.DATE
                                                                            + "<" + (int)(last / 1000), null);
            ListenerService.startListening();

            if (logger.isDebugEnabled())
              logger.debug(String.format("deleted %d sms and %d mms of %d messages", numDeletedSms, numDeletedMms,
                                         dates.size()));
          }
        }
        finally
        {
          if (cursor1 != null) cursor1.close();
        }
      }
      // Caches are cleared whenever the feature is enabled, whether or not anything was deleted.
      clearCanoncialAddressCache();
      clearConversationListCache();
    }
  }

  /**
   * A charset of 0 returns the text unchanged. Any other value re-reads the string's bytes through
   * EncodedStringValue in that charset, which is how stored subjects and snippets are turned back
   * into readable text.
   */
  private static String encodeString(int charset, String string)
  {
    if (charset != 0)
    {
      return new EncodedStringValue(charset, PduPersister.getBytes(string)).getString();
    }
    return string;
  }

  /**
   * Returns group 2 only when the whole string has the "name <address>" shape; any other input,
   * including a bare address, is returned as given.
   */
  public static String extractAddrSpec(String address)
  {
    Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

    if (match.matches())
    {
      return match.group(2);
    }
    return address;
  }

  /**
   * The selection 0=1 matches no row, so no message is removed by the selection itself; the call
   * only addresses the provider's thread URI for the given id.
   */
  public static void fixConversation(final Context context, long threadId)
  {
    Uri uri = ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, threadId);
    context.getContentResolver().delete(uri, "0=1", null);
  }

  /**
   * Resolves a canonical address id to its address string, or returns null for a null or empty id
   * or an id the provider does not know. Lookups go to the cache first and then to the single-row
   * query, and provider errors are logged rather than thrown.
   */
  public static String getCanonicalAddress(Context context, String addressId)
  {
    String address = null;

    if (addressId == null || "".equals(addressId))
    {
      return null;
    }

    if (!cacheInitialized)
    {
      try
      {
        // One-time bulk fill of the cache from the whole canonical address table, using column 0
        // as the id and column 1 as the address.
        Cursor cursor = ContentResolverUtil.query(context, URI_CANONICAL_ADDRESSES, null, null, null, null);
        while (cursor.moveToNext())
        {
          String id = cursor.getString(0);
          String rcpt = cursor.getString(1);
          CANONCIAL_ADDRESS_CACHE.set(id, rcpt);
        }
        cursor.close();
      }
      catch (Exception e)
      {
        logger.error("couldn't get canonical addresses", e);
      }
      // Marked done even after an exception, so a failing bulk query is not retried on every call.
      cacheInitialized = true;
    }

    Cache<String, String> cCache = CANONCIAL_ADDRESS_CACHE;
    address = cCache.get(addressId);
    if (address == null)
    {
      try
      {
        // Fallback for ids missing from the cache, for example after a flush or for addresses
        // added since the bulk load. Only a non-null result is cached, so an unknown id is queried
        // again next time.
        Cursor cursor = ContentResolverUtil.query(context, Uri.withAppendedPath(URI_CANONICAL_ADDRESS, addressId), null,
                                                  null, null, null);
        if (cursor.moveToNext())
        {
          address = cursor.getString(0);
        }
        cursor.close();
        if (address != null)
        {
          cCache.set(addressId, address);
        }
      }
      catch (Exception e)
      {
        logger.error("couldn't get canonical address", e);
      }
    }
    return address;
  }

  /**
   * Returns one conversation by thread id, from the cache when the list is populated or else from
   * the provider. It returns null when the thread is not found or the query fails.
   */
  public static Conversation getConversation(Context context, long threadId, boolean resolveContacts)
  {
    Conversation conversation = null;
    synchronized (CONVERSATION_LIST_CACHE)
    {
      // The map is only trusted while the list is non-empty; after clearConversationListCache the
      // provider is always asked again.
      if (CONVERSATION_LIST_CACHE.size() > 0)
      {
        // query cache
        conversation = CONVERSATIONS_CACHE.get(threadId);
        if (conversation != null)
        {
          if (resolveContacts)
          {
            // Resolves with numberOnly false, which also upgrades a cached number-only recipient
            // list to full contacts.
            resolveContacts(context, conversation, false);
          }
          return conversation;
        }
      }
    }
    try
    {
      // Queries the thread table directly by id. Any stale object still in CONVERSATIONS_CACHE is
      // handed in to be refreshed in place instead of allocating a new one.
      Cursor cursor = ContentResolverUtil.query(context, URI_MMSSMS_CONVERSATION_SIMPLE, new String[] { BaseColumns._ID,
                                                                                                        Telephony.ThreadsColumns.DATE,
                                                                                                        Telephony.ThreadsColumns.READ,
                                                                                                        Telephony.ThreadsColumns.MESSAGE_COUNT,
                                                                                                        Telephony.ThreadsColumns.HAS_ATTACHMENT,
                                                                                                        "snippet",
                                                                                                        "snippet_cs",
                                                                                                        Telephony.ThreadsColumns.RECIPIENT_IDS },
                                                "_id=" + threadId, null, null);

      while (cursor.moveToNext())
      {
        // At most one row is expected for a single _id; if more arrived, the last one would win.
        conversation = getConversationFromCursor(context, cursor, CONVERSATIONS_CACHE.get(threadId), resolveContacts,
                                                 false);
      }
      cursor.close();
    }
    catch (Exception e)
    {
      // Failures are logged and leave conversation null, or holding whatever the loop had built
      // before the error.
      logger.error("couldn't get sms conversation", e);
    }

    return conversation;
  }

  /**
   * Fills a Conversation, creating one only if none is passed in, from a thread-table cursor whose
   * column 0 is the thread id; the other columns are looked up by name. numberOnly is passed
   * through to resolveContacts and only matters when resolveContacts is true.
   */
  private static Conversation getConversationFromCursor(Context context, Cursor cursor, Conversation conversation,
                                                        boolean resolveContacts, boolean numberOnly)
  {
    if (conversation == null)
    {
      conversation = new Conversation();
    }

    conversation.setThreadId(cursor.getLong(0));
    conversation.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.ThreadsColumns.DATE)));
    conversation.setMessageCount(cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.ThreadsColumns.MESSAGE_COUNT)));
    // The thread's read column is 0 while the thread has unread messages.
    conversation.setHasUnreadMessages(cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.ThreadsColumns.READ)) == 0);
    // -1 marks an unread thread whose exact unread count has not been computed; 0 means no unread
    // messages.
    conversation.setUnreadMessageCount(conversation.hasUnreadMessages() ? -1 : 0);

    String snippet = cursor.getString(cursor.getColumnIndexOrThrow("snippet"));
    if (!TextUtils.isEmpty(snippet))
    {
      int snippetCs = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_cs"));
      // A non-zero snippet_cs means the stored snippet must be re-decoded in that charset, the
      // same way encodeString handles MMS subjects.
      if (snippetCs != 0)
      {
        snippet = new EncodedStringValue(snippetCs, PduPersister.getBytes(snippet)).getString();
      }
      // If stripping multimedia links changed the text, the snippet is flagged as having an
      // attachment, and the stripped text is what gets shown.
      String clean = MultimediaAttachment.removeMultimediaLinks(snippet);
      conversation.setHasSnippetAttachment(!TextUtils.equals(snippet, clean));
      conversation.setSnippet(clean);
    }
    else if (cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.ThreadsColumns.HAS_ATTACHMENT)) > 0)
    {
      // With no text snippet but an attachment, the multimedia placeholder string is shown with an
      // empty argument.
      conversation.setSnippet(context.getString(R.string.multimedia_snippet_text, ""));
    }

    // recipient ids
    try
    {
      // Recipient ids arrive as one space-separated string. A null value makes split throw, which
      // is swallowed, leaving whatever recipient ids the reused object already had.
      String recipientIds = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.ThreadsColumns.RECIPIENT_IDS));
      conversation.setRecipientIds(recipientIds.split(" "));
    }
    catch (Exception e)
    {
    }

    if (resolveContacts)
    {
      resolveContacts(context, conversation, numberOnly);
    }

    return conversation;
  }

  /**
   * Default listing: uses the cache when it is populated and does not restrict to unread or
   * number-only recipients.
   */
  public static ArrayList<Conversation> getConversationList(Context context, boolean resolveContacts)
  {
    return getConversationList(context, false, resolveContacts, false, false);
  }

  /**
   * Builds conversations directly from the SMS and MMS tables grouped by thread_id, with no
   * thread-table query, and only from inbox and sent messages. It returns null if the SMS query
   * yields no cursor. The returned order is the HashMap's iteration order, so callers must sort it
   * themselves.
   */
  public static List<Conversation> getConversationListNonDefault(final Context context)
  {
    Map<Long, Conversation> conversationMap = new HashMap<Long, Conversation>();
    // the unbalanced parentheses let the selection carry a GROUP BY clause
    Cursor cursor = ContentResolverUtil.query(context, Telephony.Sms.CONTENT_URI, new String[] {
                                                                                  "thread_id",
                                                                                  "MAX(" + Telephony.TextBasedSmsColumns.DATE
                                                                                      + ")",
                                                                                  "SUM(" + Telephony.TextBasedSmsColumns.READ
                                                                                      + ")",
                                                                                  "COUNT(*)", },
                                              Telephony.TextBasedSmsColumns.TYPE + " IN ("
                                                  + Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX + ","
                                                  + Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT
                                                  + ")) GROUP BY (" + "thread_id",
                                              (String[])null, null);
    if (cursor == null)
    {
      return null;
    }

    while (cursor.moveToNext())
    {
      Conversation conversation = new Conversation();
      conversation.setThreadId(cursor.getLong(0));
      conversation.setDate(cursor.getLong(1));
      // hasUnreadMessages is true only when SUM(read) over the thread's inbox and sent SMS is 0.
      conversation.setHasUnreadMessages(cursor.getInt(2) == 0);
      conversation.setMessageCount(cursor.getInt(3));
      // Exact unread counts are never computed here; -1 is the "unknown" marker that
      // getConversationFromCursor also uses.
      conversation.setUnreadMessageCount(-1);

      conversationMap.put(conversation.getThreadId(), conversation);
    }
    cursor.close();

    // MMS
    try
    {
      // Same grouped query against the MMS table, merged into the SMS results by thread id.
      // Threads that only contain MMS get a fresh Conversation.
      Cursor mmsCursor = ContentResolverUtil.query(context, Telephony.Mms.CONTENT_URI, new String[] {
                                                                                       Telephony.Mms.THREAD_ID,
                                                                                       "MAX(" + Telephony.Mms.DATE
                                                                                           + ")",
                                                                                       "SUM(" + Telephony.Mms.READ + ")",
                                                                                       "COUNT(*)", },
                                                   Telephony.Mms.MESSAGE_BOX + " IN ("
                                                       + Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX + ","
                                                       + Telephony.BaseMmsColumns.MESSAGE_BOX_SENT
                                                       + ")) GROUP BY (" + Telephony.Mms.THREAD_ID, null,
                                                   null);
      if (mmsCursor != null)
      {
        while (mmsCursor.moveToNext())
        {
          long threadId = mmsCursor.getLong(0);
          Conversation conversation = conversationMap.get(threadId);
          if (conversation == null)
          {
            conversation = new Conversation();
            conversation.setThreadId(threadId);
            conversation.setUnreadMessageCount(-1);
          }
          // The MMS MAX(date) is in seconds, so it is scaled to milliseconds before being compared
          // with the SMS date.
          conversation.setDate(Math.max(mmsCursor.getLong(1) * 1000, conversation.getDate()));
          // An MMS group with SUM(read)=0 marks the thread unread; otherwise the SMS result is
          // kept.
          conversation.setHasUnreadMessages(mmsCursor.getInt(2) == 0 ? true : conversation.hasUnreadMessages());
          // The message count is the SMS count plus the MMS count for the same thread.
          conversation.setMessageCount(mmsCursor.getInt(3) + conversation.getMessageCount());
          conversationMap.put(conversation.getThreadId(), conversation);
        }

        mmsCursor.close();
      }
    }
    catch (SQLiteException e)
    {
      // Only SQLiteException is caught here, so an MMS failure still returns the SMS-based list.
      logger.error("unable to query mms conversations: " + e.getMessage(), e);
    }

    return new ArrayList<Conversation>(conversationMap.values());
  }

  /**
   * Returns the real conversation when the provider has one. Otherwise it scans all drafts for the
   * given thread and builds a synthetic Conversation from the first match. Every matching draft
   * gets the thread id written back to the provider and is passed to messageListener. The result
   * is null when no draft belongs to the thread.
   */
  public static Conversation getDraftConversation(Context context, long threadId, boolean resolveContacts,
                                                  EntryListener<SmsMmsMessage> messageListener)
  {
    Conversation conversation = getConversation(context, threadId, resolveContacts);
    if (conversation != null)
    {
      return conversation;
    }

    // Fetches every draft; the thread filter is applied in Java because drafts may still carry
    // thread id 0.
    List<SmsMmsMessage> drafts = getDraftMessages(context, 0, null);
    ContentValues values;
    for (SmsMmsMessage message : drafts)
    {
      if (message.getAddress() != null)
      {
        String[] canonicalAddresses = MessageUtil.getAddressesFromGroupMms(message.getAddress());
        if (canonicalAddresses.length > 0)
        {
          // Drafts without a thread get one looked up from their recipient addresses, in memory
          // only, at this point.
          if (message.getThreadId() == 0)
          {
            message.setThreadId(getThreadIdFromCanonicalAddresses(context, canonicalAddresses));
          }

          if (message.getThreadId() == threadId)
          {
            values = new ContentValues();
            values.put(Telephony.TextBasedSmsColumns.THREAD_ID, threadId);

            Uri msgUri = getMessageUri(message);
            // Writes the thread id into the draft row, so later queries by thread find it.
            context.getContentResolver().update(msgUri, values, null, null);

            if (conversation == null)
            {
              conversation = new Conversation();
              conversation.setDate(message.getDate());
              conversation.setHasDraft(true);
              if (message.isTypeSms())
              {
                conversation.setSnippet(message.getBody());
              }
              else if (message.isTypeMms())
              {
                conversation.setSnippet(message.getSubject());
              }

              // Synthetic recipient ids are built from the draft id and the address index, for
              // example draft 42 with two addresses gives draft_42_0 and draft_42_1. Contacts are
              // added directly, so no canonical address lookup is needed for them.
              String prefix = "draft_" + message.getId() + "_";
              List<String> draftRecipientIds = new ArrayList<String>();
              for (int i = 0; i < canonicalAddresses.length; i++)
              {
                draftRecipientIds.add(prefix + i);

                Contact contact = App.getContactManager().getContact(canonicalAddresses[i], false);
                conversation.addRecipient(contact);
              }

              // Copies the draft's own thread id, which equals the requested threadId at this
              // point.
              conversation.setThreadId(message.getThreadId());
              conversation.setRecipientIds(draftRecipientIds.toArray(new String[draftRecipientIds.size()]));
            }
            else
            {
              // A later draft for the same thread replaces the conversation date and snippet with
              // its own date and body.
              if (message.getDate() > conversation.getDate())
              {
                conversation.setDate(message.getDate());
                conversation.setSnippet(message.getBody());
              }
            }

            if (messageListener != null)
            {
              messageListener.onEntry(message);
            }
          }
        }
      }
    }

    return conversation;
  }

  /**
   * Loads SMS drafts, limited to one thread when threadId > 0, and calls the listener once per
   * draft in cursor order. Without the READ_SMS permission it returns an empty list and never
   * calls the listener.
   */
  public static ArrayList<SmsMmsMessage> getDraftMessages(final Context context, long threadId,
                                                          EntryListener<SmsMmsMessage> listener)
  {
    if (!PermissionUtil.checkPermissions(context, Manifest.permission.READ_SMS))
    {
      return new ArrayList<SmsMmsMessage>();
    }

    ArrayList<SmsMmsMessage> draftMessages = new ArrayList<SmsMmsMessage>();

    String selection = threadId > 0 ? Telephony.TextBasedSmsColumns.THREAD_ID + "=" + Long.toString(threadId) : null;
    Cursor cursor = ContentResolverUtil.query(context, Telephony.Sms.Draft.CONTENT_URI, SMS_PROJECTION, selection, null,
                                              null);

    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        SmsMmsMessage smsmmsMessage = getMessageFromSmsCursor(context, cursor);
        draftMessages.add(smsmmsMessage);

        if (listener != null)
        {
          listener.onEntry(smsmmsMessage);
        }
      }

      cursor.close();
    }

    return draftMessages;
  }

  /**
   * Builds, but does not send, the received-message intent. Unread extras are omitted for
   * non-positive values, so receivers must treat a missing extra as "none". The package is not set
   * on this intent.
   */
  public static Intent getIntentMessageReceived(SmsMmsMessage message, long unreadThreadId, int unreadCount)
  {
    Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_RECEIVED");
    intent.putExtra("message_id", message.getId());
    intent.putExtra("thread_id", message.getThreadId());
    intent.putExtra("message_type", message.getType());
    if (unreadThreadId > 0)
    {
      intent.putExtra("unread_thread_id", unreadThreadId);
    }
    if (unreadCount > 0)
    {
      intent.putExtra("unread_count", unreadCount);
    }
    return intent;
  }

  /**
   * Same convention as getIntentMessageReceived: non-positive unread values leave their extras out
   * of the intent.
   */
  public static Intent getIntentMessagesUnread(long unreadThreadId, int unreadCount)
  {
    Intent intent = new Intent("com.zenmevia.android.lib.MESSAGES_UNREAD");
    if (unreadThreadId > 0)
    {
      intent.putExtra("unread_thread_id", unreadThreadId);
    }
    if (unreadCount > 0)
    {
      intent.putExtra("unread_count", unreadCount);
    }
    return intent;
  }

  /**
   * Newest unread inbox SMS whose stored address equals the given string exactly (bound, not
   * normalized), or null if none matches.
   */
  public static SmsMmsMessage getLastUnreadMessage(Context context, String address)
  {
    SmsMmsMessage message = null;
    Cursor cursor = ContentResolverUtil.query(context, Telephony.Sms.CONTENT_URI, SMS_PROJECTION,
                                              Telephony.TextBasedSmsColumns.ADDRESS + "=?"
                                                  + " and "
                                                  + Telephony.TextBasedSmsColumns.TYPE
                                                  + "="
                                                  + Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX
                                                  + " and "
                                                  + Telephony.TextBasedSmsColumns.READ + "=0", new String[] { address },
                                              Telephony.TextBasedSmsColumns.DATE + " DESC");
    if (cursor != null)
    {
      if (cursor.moveToNext())
      {
        message = getMessageFromSmsCursor(context, cursor);
      }
      cursor.close();
    }
    return message;
  }

  /**
   * Type 0 reads the SMS table and type 1 the MMS table; any other type returns null. Loading an
   * MMS also loads its parts and addresses through getMessageFromMmsCursor.
   */
  public static SmsMmsMessage getMessage(Context context, long messageId, int type)
  {
    SmsMmsMessage message = null;
    if (type == 0)
    {
      Cursor cursor = ContentResolverUtil.query(context, ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,
                                                                                    messageId), SMS_PROJECTION, null,
                                                null, null);
      if (cursor != null)
      {
        while (cursor.moveToNext())
        {
          message = getMessageFromSmsCursor(context, cursor);
        }
        cursor.close();
      }
    }
    else if (type == 1)
    {
      Cursor cursor = ContentResolverUtil.query(context, ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI,
                                                                                    messageId), MMS_PROJECTION, null,
                                                null, null);
      if (cursor != null)
      {
        while (cursor.moveToNext())
        {
          message = getMessageFromMmsCursor(context, cursor);
        }
        cursor.close();
      }
    }
    return message;
  }

  /**
   * Finds the next (previous when previous is true) inbox message after the given one, across both
   * tables, by date then id. Two parallel WHERE clauses are built because SMS dates are
   * milliseconds and MMS dates are seconds. Despite its name, refMessageId is matched against
   * thread_id. It returns null when neither table has a candidate.
   */
  public static SmsMmsMessage getMessageForWidget(Context context, long oldMessageId, long oldDate,
                                                  boolean oldMessageTypeMms, long refMessageId, boolean unread,
                                                  boolean previous)
  {
    StringBuilder mmsWhere = new StringBuilder();
    StringBuilder smsWhere = new StringBuilder();

    smsWhere.append(Telephony.TextBasedSmsColumns.THREAD_ID);
    smsWhere.append(">0");
    mmsWhere.append(Telephony.TextBasedSmsColumns.THREAD_ID);
    mmsWhere.append(">0");
    // Without an old date there is no position filter, so the first (or last) inbox message
    // overall is returned.
    if (oldDate > 0)
    {
      smsWhere.append(" and (");
      smsWhere.append(Telephony.TextBasedSmsColumns.DATE);

      if (!previous)
      {
        smsWhere.append(">");
      }
      else
      {
        smsWhere.append("<");
      }
      smsWhere.append(oldDate);
      mmsWhere.append(" and (");
      mmsWhere.append(Telephony.BaseMmsColumns.DATE);

      if (previous)
      {
        mmsWhere.append("<");
      }
      else
      {
        mmsWhere.append(">");
      }
      // The millisecond position is cut to seconds for the MMS comparison, so MMS rows in the same
      // second as the old message fall only into the tie-break branch below, if that branch
      // applies.
      mmsWhere.append(oldDate / 1000);

      // The id tie-break is added only to the table the old message came from, since ids from the
      // two tables are unrelated. Example, next direction, old SMS id 7 at 5000 ms: "date>5000 or
      // (date=5000 and _id>7)".
      if (oldMessageId > 0)
      {
        if (oldMessageTypeMms)
        {
          mmsWhere.append(" or (");
          mmsWhere.append(Telephony.BaseMmsColumns.DATE);
          mmsWhere.append("=");
          mmsWhere.append(oldDate / 1000);
          mmsWhere.append(" and ");
          mmsWhere.append(BaseColumns._ID);
          if (previous)
          {
            mmsWhere.append("<");
          }
          else
          {
            mmsWhere.append(">");
          }
          mmsWhere.append(oldMessageId);
          mmsWhere.append(")");
        }
        else
        {
          smsWhere.append(" or (");
          smsWhere.append(Telephony.TextBasedSmsColumns.DATE);
          smsWhere.append("=");
          smsWhere.append(oldDate);
          smsWhere.append(" and ");
          smsWhere.append(BaseColumns._ID);
          if (previous)
          {
            smsWhere.append("<");
          }
          else
          {
            smsWhere.append(">");
          }
          smsWhere.append(oldMessageId);
          smsWhere.append(")");
        }
      }
      smsWhere.append(")");
      mmsWhere.append(")");
    }
    if (unread)
    {
      smsWhere.append(" and ");
      smsWhere.append(Telephony.TextBasedSmsColumns.READ);
      smsWhere.append("=0");
      mmsWhere.append(" and ");
      mmsWhere.append(Telephony.TextBasedSmsColumns.READ);
      mmsWhere.append("=0");
    }
    if (refMessageId > 0)
    {
      smsWhere.append(" and ");
      smsWhere.append(Telephony.TextBasedSmsColumns.THREAD_ID);
      smsWhere.append("=");
      smsWhere.append(refMessageId);
      mmsWhere.append(" and ");
      mmsWhere.append(Telephony.TextBasedSmsColumns.THREAD_ID);
      mmsWhere.append("=");
      mmsWhere.append(refMessageId);
    }
    smsWhere.append(" and ");
    smsWhere.append(Telephony.TextBasedSmsColumns.TYPE);
    smsWhere.append("=");
    smsWhere.append(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
    mmsWhere.append(" and ");
    mmsWhere.append(Telephony.BaseMmsColumns.MESSAGE_BOX);
    mmsWhere.append("=");
    mmsWhere.append(Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX);

    // Ascending order for next and descending for previous, with _id as the secondary key to match
    // the tie-break. The appended limit 1 keeps a single row per table.
    String sortOrder = previous ? Telephony.TextBasedSmsColumns.DATE + " desc, " + BaseColumns._ID + " desc"
        : Telephony.TextBasedSmsColumns.DATE + ", " + BaseColumns._ID;

    sortOrder += " limit 1";

    Cursor c1 = ContentResolverUtil.query(context, Telephony.Sms.CONTENT_URI, new String[] { BaseColumns._ID,
                                                                                             Telephony.TextBasedSmsColumns.DATE },
                                          smsWhere.toString(), null, sortOrder);
    Cursor c2 = ContentResolverUtil.query(context, Telephony.Mms.CONTENT_URI, new String[] { BaseColumns._ID,
                                                                                             Telephony.BaseMmsColumns.DATE },
                                          mmsWhere.toString(), null, sortOrder);

    long smsTime = 0;
    long smsId = 0;
    if (c1.moveToNext())
    {
      smsTime = c1.getLong(1);
      smsId = c1.getLong(0);
    }
    c1.close();

    long mmsTime = 0;
    long mmsId = 0;
    if (c2.moveToNext())
    {
      // MMS seconds are scaled to milliseconds before the two candidates are compared.
      mmsTime = c2.getLong(1) * 1000;
      mmsId = c2.getLong(0);
    }
    c2.close();

    // MMS wins if there is no SMS candidate or if it is strictly closer in the travel direction,
    // and equal times go to the SMS. Example, next direction: SMS at 5000 ms and MMS at 4000 ms
    // picks the MMS.
    if (mmsId > 0 && (smsId == 0 || (previous && mmsTime > smsTime) || (!previous && mmsTime < smsTime)))
    {
      // The chosen id is reloaded through getMessage so the caller gets a fully populated message,
      // including MMS parts.
      return MessageManager.getMessage(context, mmsId, 1);
    }
    else if (smsId > 0)
    {
      return MessageManager.getMessage(context, smsId, 0);
    }

    return null;
  }

  /**
   * Reads one row of a SMS_MMS_PROJECTION cursor by position. The date comes from normalized_date
   * and is stored unscaled for both types. MMS rows keep the delivery status derived from the
   * report column, because this path never calls loadMmsDetails.
   */
  private static SmsMmsMessage getMessageFromCursor(Context context, Cursor cursor)
  {
    SmsMmsMessage smsmmsMessage = new SmsMmsMessage();
    smsmmsMessage.setId(cursor.getLong(1));
    smsmmsMessage.setThreadId(cursor.getLong(2));
    smsmmsMessage.setDate(cursor.getLong(3));
    smsmmsMessage.setLocked(cursor.getInt(5) != 0);
    // Set unscaled first and overwritten below for MMS rows, whose date_sent is in seconds.
    smsmmsMessage.setDateSent(cursor.getLong(19));

    String type = cursor.getString(0);
    if ("mms".equals(type))
    {
      smsmmsMessage.setType(1);
      // the MMS store keeps date_sent in seconds
      smsmmsMessage.setDateSent(cursor.getLong(19) * 1000);
      // MMS download status comes from the MMS status column, index 16, which is separate from the
      // SMS status at index 10.
      smsmmsMessage.setDownloadStatus(cursor.getInt(16));
      smsmmsMessage.setMessageSize(cursor.getInt(18));
      smsmmsMessage.setFolder(cursor.getInt(11));
      smsmmsMessage.setMmsMessageType(cursor.getInt(12));
      String subject = cursor.getString(13);
      if (subject != null && !TextUtils.isEmpty(subject))
      {
        subject = encodeString(cursor.getInt(14), subject);
        smsmmsMessage.setSubject(subject);
      }
      // Sent MMS: a delivery report value of 128 sets status 1. A non-numeric value is logged and
      // leaves the status unset.
      if (smsmmsMessage.getFolder() == Telephony.BaseMmsColumns.MESSAGE_BOX_SENT)
      {
        String deliveryReport = cursor.getString(15);
        if (deliveryReport != null)
        {
          try
          {
            if (Integer.parseInt(deliveryReport) == 128)
            {
              smsmmsMessage.setDeliveryStatus(1);
            }
          }
          catch (NumberFormatException e)
          {
            logger.error("Value for delivery report was invalid.", e);
          }
        }
      }
      else if (smsmmsMessage.getFolder() == Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX)
      {
        // Outbox MMS: a response status up to 128 maps to 47 and anything above to 79.
        // updateMessage writes 0 and 129 back so that this mapping round-trips.
        int respStatus = cursor.getInt(17);
        if (respStatus <= 128)
        {
          smsmmsMessage.setDeliveryStatus(47);
        }
        else
        {
          smsmmsMessage.setDeliveryStatus(79);
        }
      }
    }
    else if ("sms".equals(type))
    {
      smsmmsMessage.setAddress(cursor.getString(6));
      smsmmsMessage.setBody(cursor.getString(8));
      smsmmsMessage.setFolder(cursor.getInt(7));

      // The exact values -1, 47 and 79 are passed through before the range checks; otherwise 47
      // would fall into the pending range and 79 into the failed range. Example: 40 is at least
      // STATUS_PENDING but below STATUS_FAILED, so it maps to pending.
      long deliveryStatus = cursor.getLong(10);
      if (deliveryStatus == -1)
      {
        smsmmsMessage.setDeliveryStatus(-1);
      }
      else if (deliveryStatus == 47)
      {
        smsmmsMessage.setDeliveryStatus(47);
      }
      else if (deliveryStatus == 79)
      {
        smsmmsMessage.setDeliveryStatus(79);
      }
      // failed
      else if (deliveryStatus >= Telephony.TextBasedSmsColumns.STATUS_FAILED)
      {
        smsmmsMessage.setDeliveryStatus(Telephony.TextBasedSmsColumns.STATUS_FAILED);
      } // pending
      else if (deliveryStatus >= Telephony.TextBasedSmsColumns.STATUS_PENDING)
      {
        smsmmsMessage.setDeliveryStatus(Telephony.TextBasedSmsColumns.STATUS_PENDING);
      } // success
      else
      {
        smsmmsMessage.setDeliveryStatus(Telephony.TextBasedSmsColumns.STATUS_COMPLETE);
      }
    }

    // Messages outside the inbox folder always count as read, whatever their read column says.
    smsmmsMessage.setRead(cursor.getInt(4) != 0
                          || smsmmsMessage.getFolder() != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
    return smsmmsMessage;
  }

  /**
   * Reads one MMS_PROJECTION row and then loads the PDU through loadMmsDetails. That call fills
   * address, body and attachments and may replace delivery status 1 with a per-recipient result.
   * Errors in that stage are logged and the partly filled message is still returned.
   */
  private static SmsMmsMessage getMessageFromMmsCursor(Context context, Cursor cursor)
  {
    SmsMmsMessage smsmmsMessage = new SmsMmsMessage();

    smsmmsMessage.setType(1);
    smsmmsMessage.setId(cursor.getLong(0));
    smsmmsMessage.setThreadId(cursor.getLong(1));
    // The MMS date is stored in seconds and scaled to milliseconds, so it sorts alongside SMS
    // dates.
    smsmmsMessage.setDate(cursor.getLong(2) * 1000);
    smsmmsMessage.setLocked(cursor.getInt(10) != 0);

    smsmmsMessage.setDownloadStatus(cursor.getInt(9));
    smsmmsMessage.setMessageSize(cursor.getInt(11));
    smsmmsMessage.setFolder(cursor.getInt(4));
    smsmmsMessage.setRead(cursor.getInt(3) != 0
                          || smsmmsMessage.getFolder() != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
    smsmmsMessage.setDateSent(cursor.getLong(13) * 1000);

    try
    {
      smsmmsMessage.setMmsMessageType(cursor.getInt(5));
      String subject = cursor.getString(6);
      if (subject != null && !TextUtils.isEmpty(subject))
      {
        subject = encodeString(cursor.getInt(7), subject);
        smsmmsMessage.setSubject(subject);
      }
      if (smsmmsMessage.getFolder() == Telephony.BaseMmsColumns.MESSAGE_BOX_SENT)
      {
        String deliveryReport = cursor.getString(8);
        if (deliveryReport != null)
        {
          try
          {
            if (Integer.parseInt(deliveryReport) == 128)
            {
              smsmmsMessage.setDeliveryStatus(1);
            }
          }
          catch (NumberFormatException e)
          {
            logger.error("Value for delivery report was invalid.", e);
          }
        }
      }
      else if (smsmmsMessage.getFolder() == Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX)
      {
        // Same outbox response-status mapping as in getMessageFromCursor, read from MMS_PROJECTION
        // index 12.
        int respStatus = cursor.getInt(12);
        if (respStatus <= 128)
        {
          smsmmsMessage.setDeliveryStatus(47);
        }
        else
        {
          smsmmsMessage.setDeliveryStatus(79);
        }
      }

      loadMmsDetails(context, smsmmsMessage);
    }
    catch (Exception e)
    {
      logger.error("get mms details failed.", e);
    }
    return smsmmsMessage;
  }

  /**
   * Reads one SMS_PROJECTION row. The delivery-status mapping here matches the SMS branch of
   * getMessageFromCursor, so keep the two in step.
   */
  private static SmsMmsMessage getMessageFromSmsCursor(Context context, Cursor cursor)
  {
    SmsMmsMessage smsmmsMessage = new SmsMmsMessage();

    smsmmsMessage.setId(cursor.getLong(0));
    smsmmsMessage.setThreadId(cursor.getLong(1));
    smsmmsMessage.setDate(cursor.getLong(2));
    smsmmsMessage.setLocked(cursor.getInt(9) != 0);
    smsmmsMessage.setAddress(cursor.getString(4));
    smsmmsMessage.setBody(cursor.getString(6));
    smsmmsMessage.setFolder(cursor.getInt(5));
    smsmmsMessage.setRead(cursor.getInt(3) != 0
                          || smsmmsMessage.getFolder() != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
    smsmmsMessage.setDateSent(cursor.getLong(10));

    long deliveryStatus = cursor.getLong(8);
    if (deliveryStatus == -1)
    {
      smsmmsMessage.setDeliveryStatus(-1);
    }
    else if (deliveryStatus == 47)
    {
      smsmmsMessage.setDeliveryStatus(47);
    }
    else if (deliveryStatus == 79)
    {
      smsmmsMessage.setDeliveryStatus(79);
    }
    // failed
    else if (deliveryStatus >= Telephony.TextBasedSmsColumns.STATUS_FAILED)
    {
      smsmmsMessage.setDeliveryStatus(Telephony.TextBasedSmsColumns.STATUS_FAILED);
    } // pending
    else if (deliveryStatus >= Telephony.TextBasedSmsColumns.STATUS_PENDING)
    {
      smsmmsMessage.setDeliveryStatus(Telephony.TextBasedSmsColumns.STATUS_PENDING);
    } // success
    else
    {
      smsmmsMessage.setDeliveryStatus(Telephony.TextBasedSmsColumns.STATUS_COMPLETE);
    }

    return smsmmsMessage;
  }

  /**
   * MMS messages map to the MMS table URI and everything else to the SMS table URI, both with the
   * message id appended.
   */
  public static Uri getMessageUri(SmsMmsMessage message)
  {
    if (message.isTypeMms())
    {
      return getMmsUri(message.getId());
    }

    return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, message.getId());
  }

  /**
   * Loads every message of a thread, newest first with type as the tie-breaker, and calls the
   * listener as each one is added.
   */
  public static ArrayList<SmsMmsMessage> getMessages(Context context, long threadId,
                                                     EntryListener<SmsMmsMessage> listener)
  {
    // conversation
    ArrayList<SmsMmsMessage> messages = new ArrayList<SmsMmsMessage>();
    Cursor cursor = ContentResolverUtil.query(context, ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, threadId),
                                              SMS_MMS_PROJECTION, null, null, "normalized_date DESC, type");

    while (cursor.moveToNext())
    {
      SmsMmsMessage message = getMessageFromCursor(context, cursor);
      messages.add(message);

      if (listener != null)
      {
        listener.onEntry(message);
      }
    }
    cursor.close();
    return messages;
  }

  /**
   * Combines per-recipient MMS report statuses into one value. Addresses are split on ';' (the
   * separator loadMmsDetails joins with) and normalized the same way as in
   * getMmsDeliveryStatusList. Any recipient without a report gives 32 at once. Every recipient at
   * 129 gives 0, and any other mix gives 64.
   */
  private static int getMmsDeliveryStatus(Context context, long messageId, String addresses)
  {
    Map<String, Integer> deliveryStatusList = getMmsDeliveryStatusList(context, messageId);

    int deliveryStatus = 0;
    boolean allRead = true;
    for (String address : addresses.split(";"))
    {
      address = isEmailAddress(address) ? extractAddrSpec(address) : I18n.normalizeMsisdn(address);
      // remove() consumes each report, so a recipient listed twice finds no report the second time
      // and yields 32. Example: "a;b" with a at 129 and b at 128 gives 64.
      Integer status = deliveryStatusList.remove(address);
      if (status == null)
      {
        deliveryStatus = 32;
        allRead = false;
        break;
      }
      if (status != 129)
      {
        allRead = false;
      }
    }

    if (!allRead && deliveryStatus == 0)
    {
      deliveryStatus = 64;
    }

    return deliveryStatus;
  }

  /**
   * Maps each normalized recipient address to its MMS delivery status. It returns null when the
   * report query returns no cursor, and a later row for the same normalized address overwrites an
   * earlier one.
   */
  public static Map<String, Integer> getMmsDeliveryStatusList(Context context, long messageId)
  {
    Uri uri = Uri.withAppendedPath(Telephony.Mms.REPORT_STATUS_URI, String.valueOf(messageId));

    Cursor cursor = ContentResolverUtil.query(context, uri, new String[] { "address", "delivery_status" }, null, null,
                                              null);
    if (cursor == null)
    {
      return null;
    }

    try
    {
      Map<String, Integer> status = new HashMap<String, Integer>();
      while (cursor.moveToNext())
      {
        String address = cursor.getString(0);
        // Email recipients are reduced to their bare address and phone numbers are normalized, so
        // keys match the lookups in getMmsDeliveryStatus.
        address = isEmailAddress(address) ? extractAddrSpec(address) : I18n.normalizeMsisdn(address);
        Integer deliveryStatus = cursor.getInt(1);
        status.put(address, deliveryStatus);
      }
      return status;
    }
    finally
    {
      cursor.close();
    }
  }

  /**
   * URI of one MMS row, also used by getMessageUri for MMS messages.
   */
  public static Uri getMmsUri(long messageId)
  {
    return ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
  }

  /**
   * Builds notification data from all unread inbox SMS and MMS. It counts every unread message
   * with a known thread, collects only unseen ones, and tracks whether all unseen messages share
   * one sender. The message given by messageId and type is always included even if already seen.
   * Errors in either table are logged, and that table's results are kept only up to the failure.
   */
  public static NewMessageInfo getNewMessageInfo(Context context, long messageId, int type)
  {
    List<SmsMmsMessage> messages = new ArrayList<SmsMmsMessage>();
    // empty until the first unseen message, null once unseen messages come from different addresses
    String singleFromAddress = "";
    String fromAddress = "";
    int unreadCount = 0;

    try
    {
      String[] projection = new String[] { Telephony.TextBasedSmsColumns.THREAD_ID, // 0
                                           Telephony.TextBasedSmsColumns.ADDRESS, // 1
                                           Telephony.TextBasedSmsColumns.DATE, // 2
                                           Telephony.TextBasedSmsColumns.BODY, // 3
                                           BaseColumns._ID, // 4
                                           Telephony.TextBasedSmsColumns.SEEN, // 5
                                           Telephony.TextBasedSmsColumns.TYPE // 6
      };
      StringBuilder where = new StringBuilder();
      // unread
      where.append(Telephony.TextBasedSmsColumns.READ).append("=").append(0);
      where.append(" AND ");
      // inbox
      where.append(Telephony.TextBasedSmsColumns.TYPE).append("=");
      where.append(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
      Cursor cursor = ContentResolverUtil.query(context, Telephony.Sms.CONTENT_URI, projection, where.toString(), null,
                                                Telephony.TextBasedSmsColumns.DATE);
      while (cursor.moveToNext())
      {
        long threadId = cursor.getLong(0);

        long smsMessageId = cursor.getLong(4);
        boolean seen = cursor.getInt(5) == 1;

        // A thread id with no matching conversation is treated as unknown. The thread is then
        // looked up again from the message address, and a positive result is written back to the
        // SMS row.
        if (threadId > 0 && getConversation(context, threadId, false) == null)
        {
          threadId = 0;
        }

        if (threadId == 0)
        {
          SmsMmsMessage message = getMessage(context, smsMessageId, 0);
          if (message != null && message.getAddress() != null)
          {
            String[] canonicalAddresses = MessageUtil.getAddressesFromGroupMms(message.getAddress());
            threadId = getThreadIdFromCanonicalAddresses(context, canonicalAddresses);
            if (threadId > 0)
            {
              message.setThreadId(threadId);

              ContentValues values = new ContentValues();
              values.put(Telephony.TextBasedSmsColumns.THREAD_ID, message.getThreadId());

              Uri msgUri = getMessageUri(message);
              context.getContentResolver().update(msgUri, values, null, null);
            }
          }
        }

        // Only messages whose thread is known after the re-lookup count as unread, whether or not
        // they have been seen.
        if (threadId > 0)
        {
          unreadCount++;
        }

        // The triggering message is forced into the unseen list even if already marked seen.
        // resetMessageSeen writes seen=1 to the provider while the local flag is cleared so the
        // message is collected.
        if (seen && smsMessageId == messageId && type == 0)
        {
          resetMessageSeen(context, smsMessageId, 0);
          seen = false;
        }

        if (!seen)
        {
          // Example: unseen senders A, A, B in date order. The first A replaces the empty string,
          // the second A leaves it unchanged, and B sets it to null, where it stays.
          if (singleFromAddress != null && !singleFromAddress.equals(cursor.getString(1)))
          {
            singleFromAddress = singleFromAddress.equals("") ? cursor.getString(1) : null;
          }

          // Ends as the address of the last unseen SMS in ascending date order; MMS rows do not
          // update it.
          fromAddress = cursor.getString(1);

          SmsMmsMessage message = new SmsMmsMessage();
          message.setDate(cursor.getLong(2));
          message.setAddress(fromAddress);
          message.setBody(cursor.getString(3));
          message.setThreadId(threadId);
          message.setId(smsMessageId);
          message.setType(0);
          message.setFolder(cursor.getInt(6));
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (Exception e)
    {
      logger.error("couldn't get unread sms messages", e);
    }

    try
    {
      String[] projection = new String[] { Telephony.BaseMmsColumns.THREAD_ID, // 0
                                           Telephony.BaseMmsColumns.DATE, // 1
                                           Telephony.BaseMmsColumns.SUBJECT, // 2
                                           BaseColumns._ID, // 3
                                           Telephony.BaseMmsColumns.MESSAGE_TYPE, // 4
                                           Telephony.TextBasedSmsColumns.SEEN, // 5
                                           Telephony.BaseMmsColumns.MESSAGE_BOX // 6
      };
      StringBuilder where = new StringBuilder();
      // unread
      where.append(Telephony.BaseMmsColumns.READ).append("=").append(0);
      where.append(" AND ");
      // inbox
      where.append(Telephony.BaseMmsColumns.MESSAGE_BOX).append("=").append(Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX);
      where.append(" AND ").append(Telephony.BaseMmsColumns.THREAD_ID).append(">").append(0);
      where.append(" AND ").append(Telephony.BaseMmsColumns.MESSAGE_TYPE).append("<>").append("?");
      // excludes delivery reports
      Cursor cursor = ContentResolverUtil.query(context, Telephony.Mms.CONTENT_URI, projection, where.toString(),
                                                new String[] { Integer.toString(134) },
                                                Telephony.TextBasedSmsColumns.DATE);
      while (cursor.moveToNext())
      {
        long threadId = cursor.getLong(0);

        long mmsMessageId = cursor.getLong(3);
        boolean seen = cursor.getInt(5) == 1;

        if (threadId > 0)
        {
          unreadCount++;
        }

        if (seen && mmsMessageId == messageId && type == 1)
        {
          resetMessageSeen(context, mmsMessageId, 1);
          seen = false;
        }

        if (!seen)
        {
          SmsMmsMessage message = new SmsMmsMessage();
          message.setThreadId(threadId);
          message.setId(mmsMessageId);
          message.setDate(cursor.getLong(1) * 1000);
          message.setType(1);
          message.setFolder(cursor.getInt(6));
          message.setMmsMessageType(cursor.getInt(4));
          // The MMS address is only known after loadMmsDetails, which may join several recipients
          // with ';'. Such a joined value then counts as one distinct sender in the comparison
          // below.
          loadMmsDetails(context, message);

          if (singleFromAddress != null && !singleFromAddress.equals(message.getAddress()))
          {
            singleFromAddress = singleFromAddress.equals("") ? message.getAddress() : null;
          }
          messages.add(message);
        }
      }

      cursor.close();
    }
    catch (Exception e)
    {
      logger.error("couldn't get unread mms messages", e);
    }

    if (messages.size() > 0)
    {
      // Sorts SMS and MMS together, newest first, since each table was read in its own ascending
      // order.
      Collections.sort(messages, new Comparator<SmsMmsMessage>()
      {
        public int compare(SmsMmsMessage arg0, SmsMmsMessage arg1)
        {

          long lDate = arg0.getDate();
          long rDate = arg1.getDate();

          return lDate > rDate ? -1 : (lDate < rDate ? 1 : 0);
        }

      });
    }

    Contact singleFromContact = null;
    // A single-sender contact is only looked up when all unseen messages came from one non-empty
    // address.
    if (singleFromAddress != null && singleFromAddress.length() != 0)
    {
      singleFromContact = App.getContactManager().getContact(singleFromAddress, false);
    }

    // fromAddress is still "" when no unseen SMS was found, and that value is passed to the
    // contact lookup unchanged.
    return new NewMessageInfo(singleFromContact, App.getContactManager().getContact(fromAddress, false), messages,
                              unreadCount);
  }

  /**
   * Unfiltered overload: newest messages of one table newer than timeIn, at most count of them.
   */
  public static List<SmsMmsMessage> getNewerMessages(Context context, long timeIn, int type, int count)
  {
    return getNewerMessages(context, timeIn, type, count, null);
  }

  /**
   * Returns up to count messages of one table (type 0 is SMS, anything else MMS), newest first,
   * dated strictly after timeIn. A timeIn of -1 returns an empty list without querying. filter,
   * when given, must match the SMS type or the MMS message box.
   */
  public static List<SmsMmsMessage> getNewerMessages(Context context, long timeIn, int type, int count, Integer filter)
  {
    List<SmsMmsMessage> messages = new ArrayList<SmsMmsMessage>();
    if (timeIn != -1)
    {
      String[] whereArgs = null;
      String query = null;
      String order = null;
      // For MMS the millisecond time is cut to whole seconds, for example 5000999 becomes "5000".
      // round(?) turns the bound text argument into a number so the date comparison is numeric.
      String valueTimeIn = String.valueOf(type != 0 ? (int)(timeIn / 1000) : timeIn);
      if (filter == null)
      {
        whereArgs = new String[] { valueTimeIn };
        query = type == 0 ? Telephony.Sms.DATE + ">round(?)" : Telephony.Mms.DATE + ">round(?)";
        // LIMIT is appended to the sort order string because the query call has no separate limit
        // argument.
        order = type == 0 ? Telephony.Sms.DATE + " DESC LIMIT " + count
            : Telephony.Mms.DATE + " DESC LIMIT " + count;
      }
      else
      {
        if (type == 0)
        {
          whereArgs = new String[] { valueTimeIn, String.valueOf(filter) };
          query = Telephony.Sms.DATE + ">round(?) AND " + Telephony.Sms.TYPE + "=round(?)";
          order = Telephony.Sms.DATE + " DESC LIMIT " + count;
        }
        else
        {
          whereArgs = new String[] { valueTimeIn, String.valueOf(filter) };
          query = Telephony.Mms.DATE + ">round(?) AND " + Telephony.Mms.MESSAGE_BOX + "=round(?)";
          order = Telephony.Mms.DATE + " DESC LIMIT " + count;
        }
      }

      Cursor cursor = ContentResolverUtil.query(context, type == 0 ? Telephony.Sms.CONTENT_URI
          : Telephony.Mms.CONTENT_URI, type == 0 ? SMS_PROJECTION : MMS_PROJECTION, query, whereArgs,
          order);

      while (cursor.moveToNext())
      {
        if (type == 0)
        {
          messages.add(getMessageFromSmsCursor(context, cursor));
        }
        else
        {
          messages.add(getMessageFromMmsCursor(context, cursor));
        }
      }
      cursor.close();
    }

    return messages;
  }

  /**
   * Null text with an attachment gives the placeholder with an empty argument. Text with
   * multimedia links removed, or any text when hasAttachment is set, is wrapped in the placeholder
   * around the stripped text. Otherwise the text comes back unchanged, including null.
   */
  public static String getNotificationText(Context context, String text, boolean hasAttachment)
  {
    if (text != null)
    {
      String clean = MultimediaAttachment.removeMultimediaLinks(text);
      if (!TextUtils.equals(text, clean) || hasAttachment)
      {
        return context.getString(R.string.multimedia_snippet_text, clean);
      }
    }
    else if (hasAttachment)
    {
      return context.getString(R.string.multimedia_snippet_text, "");
    }
    return text;
  }

  /**
   * Decodes a text PDU part in its declared charset. A charset id of 0 falls back to id 4, and a
   * charset Java does not support falls back to the platform default with a warning.
   */
  private static String getTextFromPduPart(PduPart part)
  {
    int charsetId = part.getCharset();
    byte[] data = part.getData();

    if (charsetId == 0)
    {
      charsetId = 4;
    }

    try
    {
      String charset = CharacterSets.getMimeName(charsetId);
      return new String(data, charset);
    }
    catch (UnsupportedEncodingException e)
    {
      logger.warn("unsupported text part encoding - charset: " + charsetId);
      return new String(data);
    }
  }

  /**
   * Returns the provider's thread id for a recipient set, or 0 when no row comes back. Each
   * address becomes a repeated "recipient" parameter, e.g. two addresses give
   * ?recipient=x&recipient=y. The method is synchronized on the class, so concurrent lookups run
   * one at a time.
   */
  public static synchronized long getThreadIdFromCanonicalAddresses(Context context, String[] addresses)
  {
    long threadId = 0;

    Uri.Builder uriBuilder = URI_THREAD_ID.buildUpon();

    for (String address : addresses)
    {
      uriBuilder.appendQueryParameter("recipient", address);
    }

    Uri uri = uriBuilder.build();
    Cursor cursor = ContentResolverUtil.query(context, uri, new String[] { BaseColumns._ID }, null, null, null);

    if (cursor != null)
    {
      try
      {
        if (cursor.moveToFirst())
        {
          threadId = cursor.getLong(0);
        }
      }
      finally
      {
        cursor.close();
      }
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("get thread id from address: " + StringUtil.join(",", addresses) + " - " + threadId);
    }

    return threadId;
  }

  /**
   * Unread messages of one thread, newest first, as mixed SMS/MMS rows. It returns null for a
   * non-positive threadId and a possibly partial list when the query fails.
   */
  public static List<SmsMmsMessage> getUnreadMessages(Context context, long threadId)
  {
    if (threadId > 0)
    {
      List<SmsMmsMessage> messages = new ArrayList<SmsMmsMessage>();
      try
      {
        Cursor cursor = ContentResolverUtil.query(context, ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION, threadId),
                                                  SMS_MMS_PROJECTION, Telephony.ThreadsColumns.READ + "=0", null,
                                                  "normalized_date DESC, type");
        while (cursor.moveToNext())
        {
          messages.add(getMessageFromCursor(context, cursor));
        }
        cursor.close();
      }
      catch (Exception e)
      {
        logger.error("error querying unread messages", e);
      }
      return messages;
    }
    return null;
  }

  /**
   * Counts unread inbox messages of one thread across both tables, using only row counts with the
   * thread id bound.
   */
  public static int getUnreadMessagesCount(Context context, long threadId)
  {
    int unread = 0;
    Cursor c1 = ContentResolverUtil.query(context, Telephony.Sms.CONTENT_URI, new String[] { BaseColumns._ID },
                                          Telephony.TextBasedSmsColumns.THREAD_ID + "=?" + " and "
                                              + Telephony.TextBasedSmsColumns.TYPE + "="
                                              + Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX + " and "
                                              + Telephony.TextBasedSmsColumns.READ + "=0",
                                          new String[] { String.valueOf(threadId) }, null);

    Cursor c2 = ContentResolverUtil.query(context, Telephony.Mms.CONTENT_URI, new String[] { BaseColumns._ID },
                                          Telephony.TextBasedSmsColumns.THREAD_ID + "=?" + " and "
                                              + Telephony.BaseMmsColumns.MESSAGE_BOX + "="
                                              + Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX + " and "
                                              + Telephony.TextBasedSmsColumns.READ + "=0",
                                          new String[] { String.valueOf(threadId) }, null);

    unread = c1.getCount() + c2.getCount();
    c1.close();
    c2.close();
    return unread;
  }

  /**
   * Inserts an SMS row and stores the new id on the message. It returns true only when the
   * provider returned a URI whose last segment parses to a non-zero id. MMS messages are not
   * handled and return false.
   */
  public static boolean insertMessage(Context context, SmsMmsMessage message)
  {
    if (message.isTypeSms())
    {
      ContentValues values = new ContentValues(11);

      // Address, dates and thread id are left out of the row when they are null or not positive,
      // instead of being written as null or 0.
      if (message.getAddress() != null)
      {
        values.put(Telephony.TextBasedSmsColumns.ADDRESS, message.getAddress());
      }
      if (message.getDate() > 0)
      {
        values.put(Telephony.TextBasedSmsColumns.DATE, message.getDate());
      }
      if (message.getDateSent() > 0)
      {
        values.put("date_sent", message.getDateSent());
      }
      values.put(Telephony.TextBasedSmsColumns.READ, message.getRead() ? 1 : 0);
      // seen is written with the same value as read, so an unread insert is also unseen.
      values.put(Telephony.TextBasedSmsColumns.SEEN, message.getRead() ? 1 : 0);
      values.put(Telephony.TextBasedSmsColumns.TYPE, message.getFolder());
      values.put(Telephony.TextBasedSmsColumns.BODY, message.getBody());
      values.put(Telephony.TextBasedSmsColumns.STATUS, message.getDeliveryStatus());
      if (message.getThreadId() > 0)
      {
        values.put(Telephony.TextBasedSmsColumns.THREAD_ID, message.getThreadId());
      }
      values.put(Telephony.TextBasedSmsColumns.REPLY_PATH_PRESENT, message.isReplyPathPresent() ? 1 : 0);
      values.put(Telephony.TextBasedSmsColumns.SERVICE_CENTER, message.getSmscAddress());

      ListenerService.stopListening();
      Uri uri = ContentResolverUtil.insert(context.getContentResolver(), Telephony.Sms.CONTENT_URI, values);
      ListenerService.startListening();

      if (uri != null && uri.getLastPathSegment() != null)
      {
        message.setId(Long.parseLong(uri.getLastPathSegment()));
      }
      else
      {
        if (logger.isInfoEnabled()) logger.info("new sms message couldn't be inserted: " + message.getAddress());
        return false;
      }

      if (message.getId() == 0)
      {
        if (logger.isInfoEnabled()) logger.info("new sms message couldn't be inserted: " + message.getAddress());
        return false;
      }

      if (logger.isDebugEnabled()) logger.debug("inserted new sms message: " + message.getId());

      // Only the list cache is cleared; canonical addresses are unaffected by an insert.
      clearConversationListCache();

      return true;
    }
    return false;
  }

  /**
   * Inserts the standard welcome text with the stored account password supplied as its format
   * argument.
   */
  public static void insertWelcomeMessage(final Context context)
  {
    String temporaryPassword = App.getAccountPreferences().getPassword();
    insertWelcomeMessage(context, context.getString(R.string.welcome_message_text, temporaryPassword));
  }

  /**
   * Inserts an empty-safe, unread inbox SMS from the echo contact address with the current time.
   * Sync is told about it only when the insert produced an id, and any exception is logged, not
   * thrown.
   */
  private static void insertWelcomeMessage(Context context, String messageText)
  {
    if (!TextUtils.isEmpty(messageText))
    {
      SmsMmsMessage message = new SmsMmsMessage();
      message.setType(0);
      message.setAddress(ContactManager.ECHO_CONTACT_ADDRESS);
      message.setBody(messageText);
      message.setDate(System.currentTimeMillis());
      message.setFolder(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
      message.setRead(false);

      try
      {
        insertMessage(context, message);
        if (message.getId() > 0)
        {
          MessageSyncUtil.setMessageInserted(context, message, 0);
        }
      }
      catch (Exception e)
      {
        logger.error("failed to insert welcome message", e);
      }
    }
  }

  /**
   * True only for a non-empty string whose bare address part (see extractAddrSpec) fully matches
   * the platform email pattern.
   */
  public static boolean isEmailAddress(String address)
  {
    if (TextUtils.isEmpty(address))
    {
      return false;
    }

    String s = extractAddrSpec(address);
    Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
    return match.matches();
  }

  /**
   * Fills an MMS message from its stored PDU: it joins text parts into the body, adds supported
   * media parts as attachments, sets the ';'-joined recipient address, and replaces delivery
   * status 1 with the per-recipient aggregate. Errors are logged. The details-loaded flag is set
   * in every case, so callers cannot tell a failed load from a successful one.
   */
  public static void loadMmsDetails(Context context, SmsMmsMessage smsmmsMessage)
  {
    try
    {
      Uri uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, String.valueOf(smsmmsMessage.getId()));
      if (uri == null)
      {
        return;
      }

      CompatPduPersister p = CompatPduPersister.getPduPersister(context);
      GenericPdu pdu = p.load(uri);

      StringBuilder body = new StringBuilder();
      // notification indication, message not downloaded yet
      if (130 == smsmmsMessage.getMmsMessageType())
      {
        // Status -1 marks a message whose content is not available yet; no parts are read for it.
        smsmmsMessage.setDeliveryStatus(-1);
      }
      else if (pdu instanceof MultimediaMessagePdu)
      {
        PduBody pduBody = ((MultimediaMessagePdu)pdu).getBody();

        // Parts are read in PDU order, and each non-empty text part is appended on its own line.
        for (int k = 0; k < pduBody.getPartsNum(); k++)
        {
          PduPart part = pduBody.getPart(k);

          String type = new String(part.getContentType());
          MessageAttachment attachment = null;

          if (type.equalsIgnoreCase("text/plain"))
          {
            String text = getTextFromPduPart(part);
            if (!TextUtils.isEmpty(text))
            {
              if (body.length() > 0)
              {
                body.append("\n");
              }
              body.append(text);
            }
          }
          else if (ContentType.isSupportedImageType(type))
          {
            // Image, audio, video and vCard parts become attachments of kinds 1 to 4, in that
            // order. Unsupported types are skipped silently.
            attachment = new MessageAttachment(1, part.getDataUri());
          }
          else if (ContentType.isSupportedAudioType(type))
          {
            attachment = new MessageAttachment(2, part.getDataUri());
          }
          else if (ContentType.isSupportedVideoType(type))
          {
            attachment = new MessageAttachment(3, part.getDataUri());
          }
          else if (type.equalsIgnoreCase("text/x-vCard"))
          {
            attachment = new MessageAttachment(4, part.getDataUri());
          }

          if (attachment != null)
          {
            attachment.setContentType(type);
            // The part's filename is preferred for the attachment name, with the content location
            // as fallback.
            if (part.getFilename() != null)
            {
              attachment.setFileName(new String(part.getFilename()));
            }
            else if (part.getContentLocation() != null)
            {
              attachment.setFileName(new String(part.getContentLocation()));
            }

            smsmmsMessage.addAttachment(attachment);
          }
        }
      }

      List<String> addresses = p.getAddresses(pdu, true);
      if (addresses != null)
      {
        // Recipients are joined with ';', the separator getMmsDeliveryStatus splits on.
        smsmmsMessage.setAddress(StringUtil.join(";", addresses));

        // Inbox messages with several addresses get the first normalized address prefixed to the
        // body, giving "<first address>: <text>" for group messages.
        if (addresses.size() > 1 && smsmmsMessage.getFolder() == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX)
        {
          body.insert(0, I18n.normalizeMsisdn(addresses.get(0)) + ": ");
        }
      }
      smsmmsMessage.setBody(body.toString());

      // Status 1 is only set for sent MMS with a positive delivery report, so only those pay for
      // the report query.
      if (smsmmsMessage.getDeliveryStatus() == 1)
      {
        int ds = getMmsDeliveryStatus(context, smsmmsMessage.getId(), smsmmsMessage.getAddress());
        smsmmsMessage.setDeliveryStatus(ds);
      }
    }
    catch (Exception e)
    {
      logger.error("get mms details failed.", e);
    }
    smsmmsMessage.setMmsDetailsLoaded(true);
  }

  /**
   * Watches the conversations URI itself; descendants are not included, since notifyForDescendants
   * is false.
   */
  public static void registerObserver(Context context, ContentObserver observer)
  {
    context.getContentResolver().registerContentObserver(URI_MMSSMS_CONVERSATION, false, observer);
  }

  /**
   * Writes seen=1 to one SMS (type 0) or MMS (any other type) row. Failures are logged and not
   * thrown.
   */
  public static void resetMessageSeen(Context context, long messageId, int type)
  {
    try
    {
      ContentValues values = new ContentValues(1);
      values.put(Telephony.TextBasedSmsColumns.SEEN, 1);

      ListenerService.stopListening();
      if (type == 0)
      {
        context.getContentResolver()
               .update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId), values, null, null);
      }
      else
      {
        context.getContentResolver()
               .update(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId), values, null, null);
      }
      ListenerService.startListening();

      if (logger.isDebugEnabled()) logger.debug("reset message seen: " + messageId);
    }
    catch (Exception e)
    {
      logger.error("set message seen failed: ", e);
    }
  }

  /**
   * Fills the conversation's recipients. With no list yet, each recipient id is resolved through
   * the canonical address cache: numberOnly builds bare contacts named by their address (empty
   * strings for unknown ids), and otherwise the contact manager is asked. An existing number-only
   * list is upgraded in place when full contacts are requested.
   */
  public static void resolveContacts(Context context, Conversation conversation, boolean numberOnly)
  {
    ContactList contactList = conversation.getRecipients();

    if (contactList == null)
    {
      for (int i = 0; i < conversation.getRecipientIds().length; i++)
      {
        String address = getCanonicalAddress(context, conversation.getRecipientIds()[i]);
        Contact contact = null;
        if (numberOnly)
        {
          contact = new Contact();
          if (address == null)
          {
            contact.setName("");
            contact.setNumber("");
          }
          else
          {
            contact.setName(address);
            contact.setNumber(address);
          }
        }
        else
        {
          contact = App.getContactManager().getContact(address, false);
        }
        conversation.addRecipient(contact);
        conversation.getRecipients().setNumberOnly(numberOnly);
      }
    }
    else if (!numberOnly && contactList.isNumberOnly())
    {
      // Each number-only entry is replaced by a looked-up contact for its stored number; the list
      // is then marked as no longer number-only.
      for (int i = 0; i < contactList.size(); i++)
      {
        contactList.set(i, App.getContactManager().getContact(contactList.get(i).getNumber(), false));
      }
      contactList.setNumberOnly(false);
    }
  }

  /**
   * Adds one looked-up contact per recipient id without checking the existing recipient list
   * first; a null id array adds nothing.
   */
  public static void resolveConversationRecipients(Context context, Conversation conversation)
  {
    String[] ids = conversation.getRecipientIds();
    if (ids != null)
    {
      for (String id : ids)
      {
        String address = getCanonicalAddress(context, id);
        conversation.addRecipient(App.getContactManager().getContact(address, false));
      }
    }
  }

  /**
   * Finds the single MMS whose provider message id equals the given id and whose message type is
   * 128. The id is escaped with sqlEscapeString before entering the clause. Zero or several
   * matches return null.
   */
  public static SmsMmsMessage searchMmsMessage(Context context, String mmsMessageId)
  {
    StringBuilder where = new StringBuilder(40);
    where.append(Telephony.BaseMmsColumns.MESSAGE_ID).append('=');
    where.append(DatabaseUtils.sqlEscapeString(mmsMessageId));
    where.append(" AND ");
    where.append(Telephony.BaseMmsColumns.MESSAGE_TYPE).append('=');
    where.append(128);

    Cursor cursor = ContentResolverUtil.query(context, Telephony.Mms.CONTENT_URI, MMS_PROJECTION, where.toString(),
                                              null, null);
    SmsMmsMessage message = null;
    if (cursor != null)
    {
      try
      {
        if ((cursor.getCount() == 1) && cursor.moveToFirst())
        {
          message = getMessageFromMmsCursor(context, cursor);
        }
      }
      finally
      {
        cursor.close();
      }
    }
    return message;
  }

  /**
   * Scans at most the 100 newest inbox MMS and returns the normalized number of the first one
   * addressed to exactly one recipient. It returns null if none qualifies, and messages that fail
   * to load are skipped.
   */
  public static String searchOwnMsisdn(Context context)
  {
    String msisdn = null;
    String[] selectionArgs = new String[] { String.valueOf(Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX) };
    CompatPduPersister pduPersister = CompatPduPersister.getPduPersister(context);
    Cursor cursor = ContentResolverUtil.query(context, Telephony.Mms.CONTENT_URI, new String[] { BaseColumns._ID },
                                              Telephony.BaseMmsColumns.MESSAGE_BOX + "=?", selectionArgs,
                                              "date DESC LIMIT 100");
    while (cursor.moveToNext())
    {
      long messageId = cursor.getLong(0);
      Uri uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, String.valueOf(messageId));
      try
      {
        GenericPdu pdu = pduPersister.load(uri);
        if (pdu instanceof MultimediaMessagePdu)
        {
          EncodedStringValue[] to = ((MultimediaMessagePdu)pdu).getTo();
          if (to != null && to.length == 1)
          {
            msisdn = I18n.normalizeMsisdn(to[0].getString());
            break;
          }
        }
      }
      catch (Exception e)
      {
        logger.debug("unable to load message: " + uri);
      }
    }
    cursor.close();
    return msisdn;
  }

  /**
   * First inbox SMS whose address and protocol column equal the given values. Both are bound as
   * arguments, and the address is not normalized.
   */
  public static SmsMmsMessage searchSmsMessage(Context context, String address, int id)
  {
    Cursor cursor = ContentResolverUtil.query(context, Telephony.Sms.Inbox.CONTENT_URI, SMS_PROJECTION,
                                              "address = ? AND protocol = ?",
                                              new String[] { address, Integer.toString(id) }, null);
    SmsMmsMessage message = null;
    if (cursor != null)
    {
      try
      {
        if (cursor.moveToFirst())
        {
          message = getMessageFromSmsCursor(context, cursor);
        }
      }
      finally
      {
        cursor.close();
      }
    }
    return message;
  }

  /**
   * SMS rows with the exact body whose date lies in [time - window, time + window). Inbox mode
   * matches received messages and otherwise sent, outbox and failed ones. Example: time 10000 and
   * window 2000 searches [8000, 12000).
   */
  public static List<SmsMmsMessage> searchSmsMessage(Context context, String address, String body, long time,
                                                     boolean inbox, int window)
  {
    List<SmsMmsMessage> messages = new ArrayList<SmsMmsMessage>();

    String from = String.valueOf(time - window);
    String to = String.valueOf(time + window);

    address = I18n.normalizeMsisdn(address);

    String where = Telephony.Sms.TYPE
                   + (inbox ? "=" + Telephony.Sms.MESSAGE_TYPE_INBOX : " IN (" + Telephony.Sms.MESSAGE_TYPE_SENT + ","
                                                                       + Telephony.Sms.MESSAGE_TYPE_OUTBOX + ","
                                                                       + Telephony.Sms.MESSAGE_TYPE_FAILED + ")") + " AND "
                   + Telephony.Sms.BODY + "=? AND " + Telephony.Sms.DATE + ">=round(?) AND " + Telephony.Sms.DATE
                   + "<round(?)";

    Cursor cursor = ContentResolverUtil.query(context, Telephony.Sms.CONTENT_URI, SMS_PROJECTION, where, new String[] {
                                                                                                       body, from, to },
                                              null);

    while (cursor.moveToNext())
    {
      String smsAddress = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
      // Addresses are compared in Java after normalizing both sides, so different stored formats
      // of the same number still match.
      if (smsAddress != null && address.equals(I18n.normalizeMsisdn(smsAddress)))
      {
        SmsMmsMessage message = getMessageFromSmsCursor(context, cursor);
        messages.add(message);
      }
    }

    cursor.close();

    return messages;
  }

  /**
   * Finds stored copies of an SMS message near its date, matched by folder group, exact body and
   * normalized address. When nothing is found and smsMmsFallback is false, MMS in the matching box
   * within the same window are checked with MessageUtil.isSameMessage. Non-SMS or address-less
   * input returns an empty list.
   */
  public static List<SmsMmsMessage> getMessages(Context context, SmsMmsMessage message, int window,
                                                boolean smsMmsFallback)
  {
    List<SmsMmsMessage> result = new ArrayList<SmsMmsMessage>();
    if (message != null && message.getAddress() != null && message.getType() == 0)
    {
      String from = String.valueOf(message.getDate() - window);
      String to = String.valueOf(message.getDate() + window);

      String address = I18n.normalizeMsisdn(message.getAddress());

      String where = Telephony.Sms.TYPE
                     + (message.getFolder() == Telephony.Sms.MESSAGE_TYPE_INBOX ? "="
                         + Telephony.Sms.MESSAGE_TYPE_INBOX : " IN (" + Telephony.Sms.MESSAGE_TYPE_SENT + ","
                                                              + Telephony.Sms.MESSAGE_TYPE_OUTBOX + ","
                                                              + Telephony.Sms.MESSAGE_TYPE_FAILED + ")") + " AND "
                     + Telephony.Sms.BODY + "=? AND " + Telephony.Sms.DATE + ">=round(?) AND " + Telephony.Sms.DATE
                     + "<round(?)";

      Cursor cursor = ContentResolverUtil.query(context, Telephony.Sms.CONTENT_URI, SMS_PROJECTION, where,
                                                new String[] { message.getBody(), from, to }, null);

      while (cursor.moveToNext())
      {
        String smsAddress = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
        if (smsAddress != null && address.equals(I18n.normalizeMsisdn(smsAddress)))
        {
          result.add(getMessageFromSmsCursor(context, cursor));
        }
      }

      cursor.close();

      if (result.isEmpty() && !smsMmsFallback)
      {
        where = Telephony.Mms.MESSAGE_BOX
                + (message.getFolder() != Telephony.Mms.MESSAGE_BOX_INBOX ? " IN (" + Telephony.Mms.MESSAGE_BOX_SENT
                                                                            + "," + Telephony.Mms.MESSAGE_BOX_OUTBOX
                                                                            + "," + Telephony.Mms.MESSAGE_BOX_FAILED
                                                                            + ")"
                    : "=" + Telephony.Mms.MESSAGE_BOX_INBOX) + " AND " + Telephony.Mms.DATE
                + ">=round(?) AND " + Telephony.Mms.DATE + "<round(?)";

        // The MMS window is converted to seconds by integer division, so its edges are cut to
        // whole seconds.
        cursor = ContentResolverUtil.query(context, Telephony.Mms.CONTENT_URI, MMS_PROJECTION, where,
                                           new String[] { Long.toString((message.getDate() - window) / 1000),
                                                          Long.toString((message.getDate() + window) / 1000) }, null);

        while (cursor.moveToNext())
        {
          SmsMmsMessage mmsMessage = getMessageFromMmsCursor(context, cursor);
          if (mmsMessage != null
              && MessageUtil.isSameMessage(context, mmsMessage, message.getAddress(), message.getBody(),
                                           message.getFolder(), true))
          {
            result.add(mmsMessage);
          }
        }

        cursor.close();
      }
    }

    return result;
  }

  /**
   * Newest count messages of one thread, as mixed SMS/MMS rows. It returns null for a non-positive
   * threadId. Locale.US keeps the LIMIT digits ASCII whatever the device locale is.
   */
  public static List<SmsMmsMessage> getMessages(Context context, long threadId, int count)
  {
    // conversation
    List<SmsMmsMessage> messages = null;
    if (threadId > 0)
    {
      messages = new ArrayList<SmsMmsMessage>();
      try
      {
        Cursor cursor = ContentResolverUtil.query(context, ContentUris.withAppendedId(URI_MMSSMS_CONVERSATION,
                                                                                      threadId), SMS_MMS_PROJECTION,
                                                  null, null,
                                                  String.format(Locale.US, "normalized_date DESC, type LIMIT %d", count));
        while (cursor.moveToNext())
        {
          messages.add(getMessageFromCursor(context, cursor));
        }
        cursor.close();
      }
      catch (Exception e)
      {
        logger.error("error querying unread messages", e);
      }
    }
    return messages;
  }

  /**
   * Default overload that also reports each affected message to sync.
   */
  public static void setConversationRead(Context context, long threadId)
  {
    setConversationRead(context, threadId, true);
  }

  /**
   * Writes the message's locked flag to its row and reports the change to sync with the final flag
   * false. Errors are logged.
   */
  public static void setMessageLocked(Context context, SmsMmsMessage message)
  {
    try
    {
      ContentValues values = new ContentValues(1);
      values.put("locked", message.isLocked() ? 1 : 0);

      ListenerService.stopListening();
      int rowsUpdated = context.getContentResolver().update(getMessageUri(message), values, null, null);
      ListenerService.startListening();
      if (logger.isDebugEnabled()) logger.debug("set message locked: " + rowsUpdated);

      MessageSyncUtil.setMessageUpdated(context, message, false);
    }
    catch (Exception e)
    {
      logger.error("set message locked failed: ", e);
    }
  }

  public static void setMessageRead(Context context, SmsMmsMessage message)
  {
    setMessageRead(context, message, true);
  }

  /**
   * Sets seen=1 on one message row; unlike setMessageRead it does not clear caches or broadcast.
   */
  public static void setMessageSeen(Context context, SmsMmsMessage message)
  {
    try
    {
      ContentValues values = new ContentValues(1);
      values.put(Telephony.TextBasedSmsColumns.SEEN, 1);

      ListenerService.stopListening();
      context.getContentResolver().update(getMessageUri(message), values, null, null);
      ListenerService.startListening();

      if (logger.isDebugEnabled()) logger.debug("set message seen: " + message.getId());
    }
    catch (Exception e)
    {
      logger.error("set message seen failed: ", e);
    }
  }

  /**
   * Stores a WAP push SI message as an unread inbox SMS in the thread of the fixed store address
   * resource, with the content and URL on separate lines. Sync is told only if the insert produced
   * an id.
   */
  public static SmsMmsMessage storeWapPushSiMessage(Context context, WapPushSiMessage message)
  {
    String[] addresses = new String[] { context.getString(R.string.wap_push_store_address) };
    long threadId = MessageManager.getThreadIdFromCanonicalAddresses(context, addresses);

    SmsMmsMessage smsMmsMessage = new SmsMmsMessage();
    smsMmsMessage.setAddress(addresses[0]);
    smsMmsMessage.setThreadId(threadId);
    smsMmsMessage.setDate(System.currentTimeMillis());
    smsMmsMessage.setBody(message.getContent() + "\n" + message.getUrl());
    smsMmsMessage.setFolder(Telephony.Sms.MESSAGE_TYPE_INBOX);
    smsMmsMessage.setRead(false);

    MessageManager.insertMessage(context, smsMmsMessage);

    if (smsMmsMessage.getId() > 0)
    {
      MessageSyncUtil.setMessageInserted(context, smsMmsMessage, 0);
    }

    return smsMmsMessage;
  }

  public static void unregisterObserver(Context context, ContentObserver observer)
  {
    context.getContentResolver().unregisterContentObserver(observer);
  }

  /**
   * Rewrites the address behind a canonical id. The cache is updated only when the provider
   * reports a changed row, so the cache never holds a value the provider rejected.
   */
  public static boolean updateCanonicalAddress(Context context, String addressId, String newAddress)
  {
    ContentValues values = new ContentValues();
    values.put("address", newAddress);

    int rowsUpdated = ContentResolverUtil.update(context.getContentResolver(),
                                                 Uri.withAppendedPath(URI_CANONICAL_ADDRESS, addressId), values, null,
                                                 null);

    if (rowsUpdated > 0)
    {
      CANONCIAL_ADDRESS_CACHE.set(addressId, newAddress);
      return true;
    }
    return false;
  }

  public static int updateMessage(Context context, SmsMmsMessage message)
  {
    return updateMessage(context, message, true);
  }

  /**
   * Marks every unread message of a thread as read and seen, then clears the list cache and
   * broadcasts the read event. A non-positive threadId does nothing.
   */
  public static void setConversationRead(final Context context, long threadId, boolean sync)
  {
    if (threadId > 0)
    {
      List<SmsMmsMessage> messages = null;
      if (sync)
      {
        // The unread list must be read before the update; afterwards the read=0 filter would match
        // nothing and sync would see no messages.
        messages = MessageManager.getUnreadMessages(context, threadId);
      }

      ContentValues values = new ContentValues(1);
      values.put(Telephony.ThreadsColumns.READ, 1);
      values.put(Telephony.TextBasedSmsColumns.SEEN, 1);

      int updatedRows = 0;
      try
      {
        ListenerService.stopListening();
        updatedRows = context.getContentResolver()
                             .update(Uri.withAppendedPath(URI_MMSSMS_CONVERSATION, String.valueOf(threadId)), values,
                                     Telephony.ThreadsColumns.READ + "=0", null);
        ListenerService.startListening();
        if (logger.isDebugEnabled()) logger.debug("set conversation read: " + threadId);
      }
      catch (Exception e)
      {
        logger.error("set conversation read failed", e);
      }

      if (logger.isDebugEnabled())
        logger.debug("thread id " + threadId + " marked as read, result = " + updatedRows + ", sync = " + sync
                     + ", messages = " + (sync && messages != null ? messages.size() : 0));

      if (sync && messages != null)
      {
        for (int i = 0; i < messages.size(); i++)
        {
          SmsMmsMessage message = messages.get(i);
          message.setRead(true);

          // Only the last message passes true. Example: three messages are reported with false,
          // false, true.
          MessageSyncUtil.setMessageUpdated(context, message, i == messages.size() - 1);
        }
      }

      clearConversationListCache();

      Intent intent = new Intent("com.zenmevia.android.lib.CONVERSATION_READ");
      intent.putExtra("thread_id", threadId);
      intent.setPackage(context.getPackageName());
      context.sendBroadcast(intent);
    }
  }

  /**
   * Writes the message's read flag and sets seen=1 only when marking it read. The read broadcast
   * and the optional sync report also happen only in that case. Errors are logged and not thrown.
   */
  public static void setMessageRead(Context context, SmsMmsMessage message, boolean sync)
  {
    try
    {
      ContentValues values = new ContentValues(1);
      values.put(Telephony.TextBasedSmsColumns.READ, message.getRead() ? 1 : 0);
      if (message.getRead())
      {
        values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
      }

      ListenerService.stopListening();
      context.getContentResolver().update(getMessageUri(message), values, null, null);
      ListenerService.startListening();

      if (logger.isDebugEnabled()) logger.debug("set message read: " + message.getId());

      clearConversationListCache();

      if (message.getRead())
      {
        Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_READ");
        intent.putExtra("thread_id", message.getThreadId());
        intent.putExtra("message_id", message.getId());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        if (sync)
        {
          MessageSyncUtil.setMessageUpdated(context, message, true);
        }
      }
    }
    catch (Exception e)
    {
      logger.error("set message read failed: ", e);
    }
  }

  /**
   * Rewrites an existing message row and returns the provider's update count (0 for a message of
   * neither type). SMS rows get every field, with seen always 1. MMS rows get dates in seconds and
   * the box. Outbox rows also get a response status chosen so that getMessageFromMmsCursor reads
   * the same delivery status back: 79 gives 129, everything else 0, and sent rows get 128.
   */
  public static int updateMessage(Context context, SmsMmsMessage message, boolean sync)
  {
    int result = 0;
    if (message.isTypeSms())
    {
      ContentValues values = new ContentValues(8);
      if (message.getAddress() != null)
      {
        values.put(Telephony.TextBasedSmsColumns.ADDRESS, message.getAddress());
      }
      if (message.getDate() > 0)
      {
        values.put(Telephony.TextBasedSmsColumns.DATE, message.getDate());
      }
      if (message.getDateSent() > 0)
      {
        values.put("date_sent", message.getDateSent());
      }
      values.put(Telephony.TextBasedSmsColumns.READ, message.getRead() ? 1 : 0);
      values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
      values.put(Telephony.TextBasedSmsColumns.TYPE, message.getFolder());
      values.put(Telephony.TextBasedSmsColumns.BODY, message.getBody());
      values.put(Telephony.TextBasedSmsColumns.STATUS, message.getDeliveryStatus());
      values.put(Telephony.TextBasedSmsColumns.LOCKED, message.isLocked() ? 1 : 0);

      ListenerService.stopListening();
      result = context.getContentResolver()
                      .update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, message.getId()), values, null, null);
      ListenerService.startListening();

      clearConversationListCache();

      if (logger.isDebugEnabled()) logger.debug("updated sms message: " + message.getId() + ", " + result);
    }
    else if (message.isTypeMms())
    {
      ContentValues values = new ContentValues(4);
      if (message.getDate() > 0)
      {
        values.put(Telephony.TextBasedSmsColumns.DATE, message.getDate() / 1000);
      }
      if (message.getDateSent() > 0)
      {
        values.put("date_sent", message.getDateSent() / 1000);
      }
      values.put(Telephony.TextBasedSmsColumns.READ, message.getRead() ? 1 : 0);
      if (message.getRead())
      {
        values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
      }
      values.put(Telephony.TextBasedSmsColumns.LOCKED, message.isLocked() ? 1 : 0);
      values.put(Telephony.BaseMmsColumns.MESSAGE_BOX, message.getFolder());
      if (message.getFolder() == Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX)
      {
        if (message.getDeliveryStatus() == 79)
        {
          values.put(Telephony.BaseMmsColumns.RESPONSE_STATUS, 129);
        }
        else
        {
          values.put(Telephony.BaseMmsColumns.RESPONSE_STATUS, 0);
        }
      }
      else if (message.getFolder() == Telephony.BaseMmsColumns.MESSAGE_BOX_SENT)
      {
        values.put(Telephony.BaseMmsColumns.RESPONSE_STATUS, 128);
      }
      if (message.getMmsMessageId() != null)
      {
        values.put(Telephony.BaseMmsColumns.MESSAGE_ID, message.getMmsMessageId());
      }

      ListenerService.stopListening();
      result = context.getContentResolver()
                      .update(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, message.getId()), values, null, null);
      ListenerService.startListening();

      clearConversationListCache();

      if (logger.isDebugEnabled()) logger.debug("updated mms message: " + message.getId() + ", " + result);
    }

    // Sync is reported for every call with sync set, including a message of neither type whose
    // update did nothing.
    if (sync) MessageSyncUtil.setMessageUpdated(context, message, true);

    return result;
  }

  /**
   * Overload that never marks the deletion as part of a whole-thread delete.
   */
  public static int deleteMessage(Context context, SmsMmsMessage message, boolean send, boolean sync)
  {
    return deleteMessage(context, message, send, sync, false);
  }

  /**
   * Deletes one SMS or MMS row and returns the provider's count. A null message or non-positive id
   * returns 0 with no side effects. The related failure notification is cleared first. An unread
   * message is marked read before the delete, which clears the list cache and broadcasts a read
   * event.
   */
  public static int deleteMessage(Context context, SmsMmsMessage message, boolean send, boolean sync, boolean conversationDeleted)
  {
    if (message == null) return 0;

    int rowsDeleted = 0;
    if (message.getId() > 0)
    {
      if (message.getDeliveryStatus() == 79)
      {
        MessageNotification.clearOutboxSendingFailedNotification(context, message);
      }
      else if (message.isTypeMms() && 130 == message.getMmsMessageType())
      {
        MessageNotification.clearMmsDownloadingFailedNotification(context, message);
      }

      // The original read state is captured before it is changed, so the notification refresh
      // below knows an unread message was removed.
      boolean messageRead = message.getRead();
      // set message read
      if (!messageRead)
      {
        message.setRead(true);
        MessageManager.setMessageRead(context, message, sync);
      }

      ListenerService.stopListening();
      rowsDeleted = context.getContentResolver().delete(MessageManager.getMessageUri(message), null, null);
      ListenerService.startListening();

      clearCanoncialAddressCache();
      clearConversationListCache();

      // Notifications are only refreshed when exactly one row went away, the message had been
      // unread, and sync was requested.
      if (rowsDeleted == 1 && !messageRead && sync)
      {
        MessageNotification.updateNotificationSafe(context);
      }

      if (logger.isDebugEnabled()) logger.debug("deleted " + rowsDeleted + " messages");

      if (sync)
      {
        MessageSyncUtil.setMessageDeleted(context, message);
      }

      if (send)
      {
        Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_DELETE");
        intent.putExtra("thread_id", message.getThreadId());
        intent.putExtra("message_id", message.getId());
        // thread_deleted is only added when the caller says the whole thread is going, letting
        // receivers tell single deletes from thread deletes.
        if (conversationDeleted) intent.putExtra("thread_deleted", true);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
      }
    }
    return rowsDeleted;
  }

  /**
   * Convenience overload that uses the cache instead of forcing a reload.
   */
  public static ArrayList<Conversation> getConversationList(Context context, boolean resolveContacts,
                                                            boolean numberOnly, boolean unreadOnly)
  {
    return getConversationList(context, false, resolveContacts, numberOnly, unreadOnly);
  }

  /**
   * Returns conversations in display order, rebuilding the cache under its lock when it is empty
   * or forceUpdate is set. The rebuild reads the thread table newest first, merges drafts
   * (creating draft-only conversations where needed), refreshes the draft flags, and replaces both
   * caches. The returned list holds the shared cached objects, optionally filtered to unread ones.
   */
  public static ArrayList<Conversation> getConversationList(Context context, boolean forceUpdate,
                                                            boolean resolveContacts, boolean numberOnly,
                                                            boolean unreadOnly)
  {
    if (!PermissionUtil.checkPermissions(context, Manifest.permission.READ_SMS))
    {
      return new ArrayList<Conversation>();
    }

    synchronized (CONVERSATION_LIST_CACHE)
    {
      if (CONVERSATION_LIST_CACHE.size() == 0 || forceUpdate)
      {
        // clean up potential dead threads
        try
        {
          // Removes obsolete threads before reading. Providers without that URI throw
          // IllegalArgumentException, which is logged and skipped.
          context.getContentResolver().delete(Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
        }
        catch (IllegalArgumentException iae)
        {
          if (logger.isDebugEnabled()) logger.debug("no content provider for obsolete threads");
        }

        final HashMap<Long, Conversation> result = new HashMap<Long, Conversation>();
        ArrayList<Long> conversationList = new ArrayList<Long>();
        ArrayList<Long> hasDraftList = new ArrayList<Long>();

        Cursor cursor = ContentResolverUtil.query(context, URI_MMSSMS_CONVERSATION_SIMPLE,
                                                  new String[] { BaseColumns._ID, Telephony.ThreadsColumns.DATE,
                                                                 Telephony.ThreadsColumns.READ,
                                                                 Telephony.ThreadsColumns.MESSAGE_COUNT,
                                                                 Telephony.ThreadsColumns.HAS_ATTACHMENT, "snippet",
                                                                 "snippet_cs", Telephony.ThreadsColumns.RECIPIENT_IDS },
                                                  null, null, "date DESC");
        if (cursor != null)
        {
          // insert cursor data to cache
          while (cursor.moveToNext())
          {
            long threadId = cursor.getLong(0);

            // Contacts are not resolved during the rebuild; that happens for each returned
            // conversation below, after any unread filtering.
            Conversation conversation = getConversationFromCursor(context, cursor, CONVERSATIONS_CACHE.get(threadId),
                                                                  false, numberOnly);
            result.put(threadId, conversation);
            conversationList.add(threadId);

            // Threads still flagged with a draft from a previous load are remembered, so flags
            // without a matching draft can be cleared afterwards.
            if (conversation.hasDraft())
            {
              hasDraftList.add(threadId);
            }
          }
          cursor.close();
        }

        boolean sort = false;
        List<SmsMmsMessage> drafts = getDraftMessages(context, 0, null);
        if (drafts != null && !drafts.isEmpty())
        {
          for (SmsMmsMessage draft : drafts)
          {
            // Drafts without a thread get one from their addresses, written back to the provider,
            // before they are matched to conversations.
            if (draft.getThreadId() == 0 && draft.getAddress() != null)
            {
              draft.setThreadId(getThreadIdFromCanonicalAddresses(context,
                                                                  MessageUtil.getAddressesFromGroupMms(draft.getAddress())));

              ContentValues values = new ContentValues();
              values.put(Telephony.TextBasedSmsColumns.THREAD_ID, draft.getThreadId());

              Uri msgUri = getMessageUri(draft);
              context.getContentResolver().update(msgUri, values, null, null);
            }

            Conversation conversation = result.get(draft.getThreadId());
            if (conversation == null)
            {
              // getDraftConversation calls getConversation, which locks the same list object
              // again; Java monitors are reentrant, so this thread does not block itself.
              conversation = getDraftConversation(context, draft.getThreadId(), false, null);
              if (conversation != null)
              {
                result.put(draft.getThreadId(), conversation);
                conversationList.add(draft.getThreadId());
                sort = true;
              }
            }

            if (conversation != null)
            {
              conversation.setHasDraft(true);
            }

            // Long.valueOf makes this remove(Object); a plain long would widen to the remove(int
            // index) overload, not remove by value.
            hasDraftList.remove(Long.valueOf(draft.getThreadId()));
          }
        }

        for (Long unsetThreadId : hasDraftList)
        {
          Conversation conversation = result.get(unsetThreadId);
          if (conversation != null)
          {
            conversation.setHasDraft(false);
          }
        }

        // update sort order because of draft conversations
        if (sort)
        {
          // Only needed when draft-only conversations were appended to the date-ordered cursor
          // list; it re-sorts newest first.
          Collections.sort(conversationList, new Comparator<Long>()
          {
            public int compare(Long arg0, Long arg1)
            {
              Conversation lConversation = result.get(arg0);
              Conversation rConversation = result.get(arg1);

              if (lConversation != null && rConversation != null)
              {
                long lDate = lConversation.getDate();
                long rDate = rConversation.getDate();
                return lDate > rDate ? -1 : 1;
              }
              return 0;
            }

          });
        }

        // The map is replaced wholesale, so threads no longer returned by the provider drop out of
        // the cache.
        Map<Long, Conversation> cCache = CONVERSATIONS_CACHE;
        cCache.clear();
        cCache.putAll(result);

        if (CONVERSATION_LIST_CACHE.size() > 0)
        {
          CONVERSATION_LIST_CACHE.clear();
        }
        CONVERSATION_LIST_CACHE.addAll(conversationList);
      }

      // return cached list of conversations
      ArrayList<Conversation> conversationList = new ArrayList<Conversation>();
      // Iterates the cached order. Each conversation must exist in the map, which holds because
      // both caches are filled together under this lock.
      for (Long threadId : CONVERSATION_LIST_CACHE)
      {
        Conversation conversation = CONVERSATIONS_CACHE.get(threadId);
        if (unreadOnly && !conversation.hasUnreadMessages())
        {
          continue;
        }
        if (resolveContacts)
        {
          // Contacts are resolved on the shared cached objects, so the resolution persists for
          // later callers until the cache is rebuilt.
          resolveContacts(context, conversation, numberOnly);
        }
        conversationList.add(conversation);
      }
      return conversationList;
    }
  }
}
