/*
 * Keeps a sync ledger for local SMS/MMS messages in a content provider. Each row links a local
 * message id, date and thread to an optional server message id, an origin and an operation code;
 * the codes written here are -2, -1, 0, 1 and 2. Writers record inserts, updates, ignores,
 * deletions and server acknowledgements, and several of them queue a sync through WakeReceiver
 * afterwards. Readers pull rows and pass them through checkValid. checkValid deletes a row, or
 * turns it into a deletion marker, when its local message has lost its address, has vanished or
 * has a different date.
 */
package com.zenmevia.android.sms.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.contact.FriendsCache;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.MessageSyncEntry;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.net.socket.receiver.WakeReceiver;
import com.zenmevia.android.sms.provider.MessageSyncProvider;

import java.util.ArrayList;
import java.util.List;

public class MessageSyncUtil {
	/**
	 * 900000 ms; createMessage compares a message's age against it.
	 */
	private final static int FIFTEEN_MINUTES = 1000 * 60 * 15;
	
	/**
	 * Rows come back oldest first, and reading stops once limit valid entries are collected. Rows
	 * that fail checkValid are skipped and may be deleted as a side effect, so fewer than limit
	 * entries come back if the cursor runs out. A limit of 0 or less returns an empty list without
	 * reading a row.
	 */
	public static List<MessageSyncEntry> getMessagesToSync(Context context, int limit) {
		List<MessageSyncEntry> ret = new ArrayList<MessageSyncEntry>();
		Cursor c = context.getContentResolver().query(MessageSyncProvider.MessageSync.CONTENT_URI_PENDING, null, null, null, "message_date");
		while (ret.size() < limit && c.moveToNext()) {
			MessageSyncEntry entry = getMessageFromCursor(c);
			if (checkValid(context, entry)) {
				ret.add(entry);
			}
		}
		c.close();
		return ret;
	}
	
	/**
	 * Null for a null message or no matching row. Only the first row is used, and unlike
	 * getServerMessage no validity check runs.
	 */
	public static MessageSyncEntry getMessage(Context context, SmsMmsMessage message) {
		MessageSyncEntry ret = null;
		if (message != null) {
			Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_MSG, message.getId());
			Cursor c = context.getContentResolver().query(uri, null, null, null, null);
			if (c.moveToNext()) {
				ret = getMessageFromCursor(c);
			}
			c.close();
		}
		return ret;
	}
	
	public static MessageSyncEntry getServerMessage(Context context, long serverMessageId) {
		MessageSyncEntry ret = null;
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_SERVER_MSG, serverMessageId);
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		if (c.moveToNext()) {
			ret = getMessageFromCursor(c);
		}
		c.close();
		
		// This lookup can delete the row or turn it into a deletion marker through checkValid; it
		// then yields null.
		if (!checkValid(context, ret)) {
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Null gives false. A row whose message id is 0 or below skips the message check and counts as
	 * valid.
	 */
	public static boolean checkValid(Context context, MessageSyncEntry entry) {
		boolean valid = false;
		if (entry != null) {
			if (entry.getMessageId() > 0) {
				// check if message still valid
				final SmsMmsMessage message = MessageManager.getMessage(
						context, entry.getMessageId(), 0);
				// A message with a null or empty address drops the row entirely, even when a
				// server id exists.
				if (message != null
						&& (message.getAddress() == null
						|| "".equals(message.getAddress()))) {
					// message is invalid
					deleteById(context, entry.getId());
					return false;
				}
				// Example: the row has date 1000, the message now has date 2000 and the server id
				// is 7. The row is stored as operation 2 with message_id cleared, and the
				// in-memory entry also gets operation 2, so the caller sends a deletion. Without a
				// server id the row is just removed.
				if (message == null || message.getDate() != entry.getMessageDate()) {
					// message is gone or its date no longer matches
					if (entry.getServerMessageId() == 0) {
						deleteById(context, entry.getId());
						return false;
					}
					setMessageDeletedById(context, entry.getId());
					entry.setOperation(2);
				}
			}
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must have moved it first. server_message_id is
	 * read as an int.
	 */
	private static MessageSyncEntry getMessageFromCursor(Cursor c) {
		MessageSyncEntry ret = null;
		if (c != null) {
			ret = new MessageSyncEntry();
			ret.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
			ret.setMessageId(c.getLong(c.getColumnIndexOrThrow("message_id")));
			ret.setMessageDate(c.getLong(c.getColumnIndexOrThrow("message_date")));
			ret.setThreadId(c.getLong(c.getColumnIndexOrThrow("thread_id")));
			ret.setServerMessageId(c.getInt(c.getColumnIndexOrThrow("server_message_id")));
			ret.setOperation(c.getInt(c.getColumnIndexOrThrow("operation")));
			ret.setOrigin(c.getInt(c.getColumnIndexOrThrow("origin")));
		}
		return ret;
	}
	
	/**
	 * True when at least one row with this server id was removed.
	 */
	public static boolean delete(Context context, long serverMessageId) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_SERVER_MSG, serverMessageId);
		int count = context.getContentResolver().delete(uri, null, null);
		return (count > 0);
	}
	
	/**
	 * Matches rows by local message id rather than row _id.
	 */
	public static boolean delete(Context context, SmsMmsMessage message) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_MSG, message.getId());
		int count = context.getContentResolver().delete(uri, null, null);
		return (count > 0);
	}
	
	private static boolean deleteById(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI, id);
		int count = context.getContentResolver().delete(uri, null, null);
		return (count > 0);
	}
	
	/**
	 * Keeps the row and its server id so the deletion can still be synced, but unlinks it from the
	 * local message.
	 */
	public static boolean setMessageDeletedById(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI, id);
        ContentValues values = new ContentValues();
        values.putNull("message_id");
        values.put("operation", 2);
		int count = context.getContentResolver().update(uri, values, null, null);
		return (count > 0);
	}
	
	/**
	 * Inserts with operation -1 and the given server id; returns false only when the insert yields
	 * no row.
	 */
	public static boolean createMessage(Context context, SmsMmsMessage message, int serverMessageId, int origin) {
		boolean ret = true;
		
 		ContentValues values = new ContentValues();
		values.put("message_id", message.getId());
		values.put("message_date", message.getDate());
		values.put("thread_id", message.getThreadId());
		values.put("server_message_id", serverMessageId);
		values.put("origin", origin);
		values.put("operation", -1);

		Uri res = context.getContentResolver().insert(MessageSyncProvider.MessageSync.CONTENT_URI, values);
		if (res != null) {
			final String msisdn = message.getAddress();
			// if the message is less than 15 minutes old AND the recipient is not available,
			// trigger an availability update for him
			if (origin == 2
					&& message.getFolder() == 1
					&& System.currentTimeMillis() - message.getDate() < FIFTEEN_MINUTES
					&& !FriendsCache.isFriendAvailable(msisdn)) {
				RoutingUtil.setLastUpdate(context, msisdn, 0);
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	public static boolean setMessageInserted(Context context, SmsMmsMessage message, int origin) {
		boolean ret = true;
		
 		ContentValues values = new ContentValues();
		values.put("message_id", message.getId());
		values.put("message_date", message.getDate());
		values.put("thread_id", message.getThreadId());
		values.put("origin", origin);
		values.put("operation", 1);
		Uri res = context.getContentResolver().insert(MessageSyncProvider.MessageSync.CONTENT_URI, values);
		if (res == null) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Clears the server link and marks the row operation 1; setMessageSynced uses this to free a
	 * server id held by another row.
	 */
	public static boolean setMessageInserted(Context context, int serverMessageId) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_SERVER_MSG, serverMessageId);
        ContentValues values = new ContentValues();
		values.put("operation", 1);
		values.putNull("server_message_id");

		int count = context.getContentResolver().update(uri, values, null, null);
		return (count > 0);
	}
	
	/**
	 * Operation -2 rows are excluded by the update filter in setMessageUpdated.
	 */
	public static boolean setMessageIgnored(Context context, SmsMmsMessage message, int origin) {
		boolean ret = true;
		
 		ContentValues values = new ContentValues();
		values.put("message_id", message.getId());
		values.put("message_date", message.getDate());
		values.put("thread_id", message.getThreadId());
		values.put("origin", origin);
		values.put("operation", -2);
		Uri res = context.getContentResolver().insert(MessageSyncProvider.MessageSync.CONTENT_URI, values);
		if (res == null) {
			ret = false;
		}
		
		return ret;
	}
	
	public static boolean setMessageUpdated(Context context, SmsMmsMessage message) {
		boolean ret = true;

		final MessageSyncEntry entry = getMessage(context, message);
		// Only acts when there is no row or the row is at -1; any other operation is left as is
		// and true is returned.
		if (entry == null || entry.getOperation() == -1) {
			Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_MSG, message.getId());
	 		ContentValues values = new ContentValues();
	 		values.put("operation", 0);
	 		
			int count = context.getContentResolver().update(
					uri, values,
					"operation!=-2",
					null);
	        // The sync is queued even when no row was updated.
	        WakeReceiver.enqueueSync();
	        
			if (count <= 0) {
				// Reached when no row exists or the only row is at -2; a new row with operation 1
				// and origin 0 is inserted.
				ret = setMessageInserted(context, message, 0);
			}
		}
		
		return ret;
	}
	
	public static boolean updateCarrier(Context context, SmsMmsMessage message, int origin) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_MSG, message.getId());
 		ContentValues values = new ContentValues();
 		values.put("origin", origin);
 		
		int count = context.getContentResolver().update(uri, values, null, null);
		return (count > 0);
	}
	
	/**
	 * Refreshes message_date so the date comparison in checkValid keeps matching after the message
	 * date changes.
	 */
	public static boolean updateDateSent(Context context, SmsMmsMessage message) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_MSG, message.getId());
 		ContentValues values = new ContentValues();
 		values.put("message_date", message.getDate());
 		
		int count = context.getContentResolver().update(uri, values, null, null);
		
		return(count > 0);
	}
	
	/**
	 * True when no sync row exists; false only when a matching row could not be removed or
	 * updated.
	 */
	public static boolean setMessageDeleted(Context context, SmsMmsMessage message) {
		boolean ret = true;
		
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_MSG, message.getId());
 		
		MessageSyncEntry entry = getMessage(context, message);
		if (entry != null) {
			int count = 0;
			if (entry.getServerMessageId() == 0) {
				count = context.getContentResolver().delete(uri, null, null);
			} else {
				ContentValues values = new ContentValues();
		 		values.putNull("message_id");
		 		values.put("operation", 2);
				count = context.getContentResolver().update(uri, values, null, null);
			}
			WakeReceiver.enqueueSync();
			
			if (count <= 0) {
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Marks the row synced (-1) and stores the server id it received.
	 */
	public static boolean setMessageSynced(Context context, long messageId, int serverMessageId) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_MSG, messageId);
 		ContentValues values = new ContentValues();
 		values.put("operation", -1);
 		values.put("server_message_id", serverMessageId);
 		
 		int count = 0;
 		try {
 			count = context.getContentResolver().update(uri, values, null, null);
 		} catch(Exception e) {
 			// setting server message id failed
 			final MessageSyncEntry entry = getServerMessage(context, serverMessageId);
 			if (entry != null) {
 				App.warn(String.format("conflicting sync entry with server message id %d exists: %d (%d/%d)",
 							serverMessageId,
			 				entry.getMessageId(),
			 				entry.getOperation(),
			 				entry.getOrigin()));
 				
 				// A conflicting deletion marker is removed outright; any other conflicting row
 				// keeps its place but loses the server id. The update is then retried once.
 				if (entry.getOperation() == 2) {
 					delete(context, serverMessageId);
 				} else {
 					setMessageInserted(context, serverMessageId);
 				}
 				
 				try {
	 				count = context.getContentResolver().update(uri, values, null, null);
	 			} catch(Exception ex) {
	 				App.warn("failed to set server message id");
	 			}
 			}
 		}
 		
		return(count > 0);
	}
	
	public static boolean setThreadDeleted(Context context, long threadId) {
		Uri uri = ContentUris.withAppendedId(MessageSyncProvider.MessageSync.CONTENT_URI_THREAD, threadId);
        ContentValues values = new ContentValues();
        values.putNull("message_id");
        values.put("operation", 2);
		// Rows with a server id become deletion markers, and rows without one are removed; the
		// returned count covers both.
		int count = context.getContentResolver().update(uri, values, "server_message_id IS NOT NULL", null);
		
		count += context.getContentResolver().delete(uri, "server_message_id IS NULL", null);
		
		WakeReceiver.enqueueSync();
        
		return (count > 0);
	}
	
	public static void clearSyncTable(Context context) {
		context.getContentResolver().delete(MessageSyncProvider.MessageSync.CONTENT_URI, null, null);
	}
	
	/**
	 * Rows are read into memory first so that checkValid's deletes and updates do not happen while
	 * the cursor is still open.
	 */
	public static void deleteInvalidEntries(Context context) {
		List<MessageSyncEntry> entries = new ArrayList<MessageSyncEntry>();
		
		// first store all entries in memory
		Cursor c = context.getContentResolver().query(MessageSyncProvider.MessageSync.CONTENT_URI, null, null, null, "message_date");
		while (c.moveToNext()) {
			entries.add(getMessageFromCursor(c));
		}
		c.close();
		
		for (MessageSyncEntry entry : entries) {
			// this will delete invalid entries
			checkValid(context, entry);
		}
	}
	
	/**
	 * Example: 8 of 10 rows at operation 2 gives 0.8, which is true. An empty table gives 0/0 =
	 * NaN, and the comparison is false.
	 */
	public static boolean checkMassDeletion(Context context) {
		Cursor c = context.getContentResolver().query(MessageSyncProvider.MessageSync.CONTENT_URI,
				new String[] {"_id"}, null, null, null);
		int cnt = c.getCount();
		c.close();
		
		// count entries planned for deletion
		c = context.getContentResolver().query(MessageSyncProvider.MessageSync.CONTENT_URI,
				new String[] {"_id"},
				"operation=2",
				null, null);
		int deleteCnt = c.getCount();
		c.close();
		
		// check if at least 80% of all messages are planned for deletion
		return ((deleteCnt * 1f / cnt) >= 0.8f);
	}
	
	/**
	 * LIMIT 1 is appended through the sort order; returns 0 when the table is empty.
	 */
	public static long getMaxTimestamp(Context context) {
		long time = 0;
		Cursor c = context.getContentResolver().query(MessageSyncProvider.MessageSync.CONTENT_URI,
				new String[] {"message_date"},
				null,
				null,
				"message_date DESC LIMIT 1");
		if (c.moveToNext()) {
			time = c.getLong(c.getColumnIndex("message_date"));
		}
		c.close();
		return time;
	}
}
