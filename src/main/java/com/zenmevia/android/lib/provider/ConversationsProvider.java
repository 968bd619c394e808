/*
 * Serves conversation and message data to home-screen conversation widgets through a read-only
 * content provider that builds cursor rows in memory from MessageManager results. The conversation
 * list, the per-thread message lists and the rows for all threads are loaded lazily and cached
 * behind locks, so repeated widget queries reuse them. A broadcast receiver passes messaging
 * events to a background handler. The handler patches or drops these caches, then sends each
 * widget instance a broadcast that tells it which thread and message to show, to clear, or to
 * re-initialize. The thread and message a widget shows are recorded when it queries a single
 * message, and the handler reads that record to choose the widget's next state.
 */
package com.zenmevia.android.lib.provider;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactList;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.util.ArrayListCursor;
import com.zenmevia.android.lib.util.EntryListener;
import com.zenmevia.android.lib.widget.ConversationWidget;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConversationsProvider extends ContentProvider {

	public static final String AUTHORITY = "com.zenmevia.android.sms.provider.ConversationsProvider";

	/**
	 * Base of every URI here: each table path is followed by the widget id, as in widget_conv/7
	 * for widget 7, and query reads that id from path segment 1 for all tables.
	 */
	private static final Uri URI = Uri.parse("content://" + AUTHORITY);

	public static final class ConversationColumns implements BaseColumns {

		public static final Uri CONTENT_URI = URI.buildUpon().appendEncodedPath("widget_conv").build();

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of conversations.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidsms.conversation";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single conversation.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.conversation";

		public static final String THREAD_ID = "thread_id";

		/**
		 * Unread count as text, capped at 99, or an empty string when the thread has nothing
		 * unread.
		 */
		public static final String UNREAD_MESSAGES = "unread_messages";

		public static final String MESSAGE_COUNT = "message_count";

		/**
		 * Drawable resource id of the unread badge, or -1 when there is nothing unread.
		 */
		public static final String UNREAD_ICON = "unread_icon";

		/**
		 * PNG bytes of the single recipient's avatar, or null for group threads or contacts
		 * without a picture.
		 */
		public static final String AVATAR = "avatar";

		/**
		 * Thread ids of the neighbours in the cached list, or -1 at either end.
		 */
		public static final String PREV_THREAD = "prev_thread";

		public static final String NEXT_THREAD = "next_thread";

		/**
		 * Column order must match the order in which getRows adds values, because each row is a
		 * plain list read by position.
		 */
		public static final String[] PROJECTION = { _ID, THREAD_ID, UNREAD_MESSAGES, MESSAGE_COUNT, UNREAD_ICON,
				AVATAR, PREV_THREAD, NEXT_THREAD };

	}

	public static final class MessageColumns implements BaseColumns {

		public static final Uri CONTENT_URI = URI.buildUpon().appendEncodedPath("widget_msg").build();

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of messages.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidsms.message";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single message.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.message";

		public static final String MESSAGE_ID = "message_id";

		/**
		 * Localized time, a dash, then the date in the widget's date format resource.
		 */
		public static final String TIME = "time";

		public static final String BODY = "body";

		public static final String NAME = "name";

		public static final String NUMBER = "number";

		public static final String AVATAR = "avatar";

		/**
		 * 1 when the message is read, 0 otherwise.
		 */
		public static final String READ = "read";

		/**
		 * Number of messages in the message's thread.
		 */
		public static final String COUNT = "msg_count";

		/**
		 * Ids of the neighbouring messages in the thread's loaded order, or -1 at either end.
		 */
		public static final String PREV_MSG = "prev_msg";

		public static final String NEXT_MSG = "next_msg";

		public static final String SELF = "self";

		/**
		 * Column order must match the order in which getMessage adds values to its row.
		 */
		public static final String[] PROJECTION = { _ID, MESSAGE_ID, TIME, BODY, NAME, NUMBER, AVATAR, READ, COUNT,
				PREV_MSG, NEXT_MSG, SELF };

	}

	public static final class SelectedThreadColumns implements BaseColumns {

		public static final Uri CONTENT_URI = URI.buildUpon().appendEncodedPath("widget_selthread").build();

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of the selected thread.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.selectedthread";

		public static final String[] PROJECTION = { _ID };

	}

	public static final class FirstThreadColumns implements BaseColumns {

		public static final Uri CONTENT_URI = URI.buildUpon().appendEncodedPath("widget_firstthread").build();

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of the first thread.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.firstthread";

		public static final String[] PROJECTION = { _ID };

	}

	public static final class SelectedMessageColumns implements BaseColumns {

		public static final Uri CONTENT_URI = URI.buildUpon().appendEncodedPath("widget_selmsg").build();

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of the selected message.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidsms.selectedmessage";

		public static final String THREAD_ID = "thread_id";

		/**
		 * 1 when the selected message is unread, the inverse of MessageColumns.READ.
		 */
		public static final String UNREAD = "unread";

		/**
		 * Order matches getSelectedMessage: message id, thread id, unread flag.
		 */
		public static final String[] PROJECTION = { _ID, THREAD_ID, UNREAD };

	}

	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Events are dropped when no conversation widget instance exists, so the caches are
			// not rebuilt for nobody.
			if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ConversationWidget.class)).length > 0) {
				// Runs on the thread that delivers broadcasts; handing the intent to the handler
				// moves cache reloads and MessageManager calls onto the background looper.
				updateHandler.handle(intent);
			}
		}

	}

	class UpdateHandler extends Handler {

		public UpdateHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Queues the intent as the message object; handleMessage processes them one at a time in
		 * arrival order.
		 */
		public void handle(Intent intent) {
			Message msg = obtainMessage();
			msg.obj = intent;
			sendMessage(msg);
		}

		@Override
		public void handleMessage(Message message) {
			Context context = App.getContext();

			Intent intent = (Intent) message.obj;
			String action = intent.getAction();
			// -1 marks a missing extra, and the handler treats negative ids as "none".
			long threadId = intent.getLongExtra("thread_id", -1);
			long messageId = intent.getLongExtra("message_id", -1);

			// update conversations
			if (threadId >= 0) {
				boolean rearrange = false;
				// Received and sent messages move their thread to the head of the cached list;
				// other events keep its position.
				if (TextUtils.equals(action, "com.zenmevia.android.lib.MESSAGE_RECEIVED")
						|| TextUtils.equals(action, "com.zenmevia.android.lib.MESSAGE_SENT")) {
					rearrange = true;
				}
				if (TextUtils.equals(action, "com.zenmevia.android.lib.CONVERSATION_DELETE")) {
					// Any action other than a conversation delete that carries a thread id,
					// including read events, refreshes that one thread's cache entry.
					deleteConversation(threadId);
				} else {
					updateConversation(threadId, rearrange);
				}
			}
			if (TextUtils.equals(action, "com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE")) {
				updateConversations();
			}

			// Taken after the caches are patched, so threads.get(0) below is the thread just moved
			// to the head on a received message.
			List<Conversation> threads = getConversations();

			// send update intents to widgets to update
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context, ConversationWidget.class);
			for (int widgetId : appWidgetManager.getAppWidgetIds(thisWidget)) {
				// -1 means the widget has shown no message yet through getMessage.
				long selThreadId = -1;
				long selMsgId = -1;
				SmsMmsMessage msg = selectedMessages.get(widgetId);
				if (msg != null) {
					selThreadId = msg.getThreadId();
					selMsgId = msg.getId();
				}

				// Both ids start at -1, so a widget that no case below matches is still sent an
				// update, with thread and message ids of -1.
				long threadIdToUpdate = -1;
				long messageIdToUpdate = -1;
				boolean reinit = false;
				boolean clear = false;

				if (TextUtils.equals(action, "com.zenmevia.android.lib.MESSAGE_RECEIVED")) {
					if (threads.size() > 0) {
						// After a received message the widget jumps to the first message of the
						// first thread, whatever it showed before.
						threadIdToUpdate = threads.get(0).getThreadId();
						MessageList messages = getMessages(threadIdToUpdate);
						if (messages != null && messages.size() > 0) {
							messageIdToUpdate = messages.getMessage(0).getId();
						}
					}
				}

				// deleted selected conversation, jump to first other
				if (TextUtils.equals(action, "com.zenmevia.android.lib.CONVERSATION_DELETE")) {
					if (threadId == selThreadId) {
						if (threads.size() > 0) {
							threadIdToUpdate = threads.get(0).getThreadId();
							MessageList messages = getMessages(threadIdToUpdate);
							if (messages != null && messages.size() > 0) {
								messageIdToUpdate = messages.getMessage(0).getId();
							}
						} else {
							clear = true;
						}
					}
				}

				// deleted selected message
				if (TextUtils.equals(action, "com.zenmevia.android.lib.MESSAGE_DELETE")) {
					threadIdToUpdate = selThreadId;
					// Deleting a message other than the selected one keeps the widget where it is;
					// otherwise it moves to the first message of the same thread, then of the
					// first thread, and clears when no thread remains.
					if (messageId != selMsgId) {
						messageIdToUpdate = selMsgId;
					} else {
						// first message in selected thread
						MessageList messages = getMessages(threadIdToUpdate);
						if (messages != null && messages.size() > 0) {
							messageIdToUpdate = messages.getMessage(0).getId();
						} else if (threads.size() > 0) {
							threadIdToUpdate = threads.get(0).getThreadId();
							messages = getMessages(threadIdToUpdate);
							if (messages != null && messages.size() > 0) {
								messageIdToUpdate = messages.getMessage(0).getId();
							}
						} else {
							clear = true;
						}
					}
				}

				// send sent message to selected thread
				if (TextUtils.equals(action, "com.zenmevia.android.lib.MESSAGE_SENT")) {
					// A sent message is shown only by widgets already on that thread or with
					// nothing selected, so a widget showing another thread is not pulled away.
					if (selThreadId == threadId || selThreadId == -1) {
						if (selThreadId == -1) {
							selThreadId = threadId;
						}
						threadIdToUpdate = selThreadId;
						messageIdToUpdate = messageId;
					}
				}

				// update unread status of selected message
				if (TextUtils.equals(action, "com.zenmevia.android.lib.MESSAGE_READ")) {
					// Thread and message are matched separately: if the thread matches but the
					// message does not, the message id stays -1.
					if (selThreadId == threadId) {
						threadIdToUpdate = selThreadId;
					}
					if (messageId == selMsgId) {
						messageIdToUpdate = selMsgId;
					}
				}

				if (TextUtils.equals(action, "com.zenmevia.android.lib.CONVERSATION_READ")) {
					if (selThreadId == threadId) {
						threadIdToUpdate = selThreadId;
						// Keeps the same message so the widget redraws it with its new read state.
						messageIdToUpdate = selMsgId;
					}
				}

				if (TextUtils.equals(action, Intent.ACTION_CONFIGURATION_CHANGED)
						|| TextUtils.equals(action, "com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE")) {
					reinit = true;
				}

				Intent update = new Intent(context, ConversationWidget.class);
				update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// Re-initialize takes precedence over clear, and clear over a normal update; only
				// the update action carries thread and message extras.
				if (reinit) {
					update.setAction("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE");
				} else if (clear) {
					update.setAction("com.zenmevia.android.sms.widget.CLEAR");
				} else {
					update.setAction("com.zenmevia.android.sms.widget.UPDATE_CONVERSATION");
					update.putExtra("thread_id", threadIdToUpdate);
					update.putExtra("message_id", messageIdToUpdate);
				}
				context.sendBroadcast(update);
			}
		}

	}

	/**
	 * Match codes returned by uriMatcher for the patterns registered below.
	 */
	private static final int CONVERSATIONS_ALL = 1;

	private static final int CONVERSATION_ID = 2;

	private static final int CONVERSATION_PAGE = 3;

	private static final int MESSAGE_ID = 4;

	private static final int SELECTED_THREAD = 5;

	private static final int SELECTED_MSG = 6;

	private static final int FIRST_THREAD = 7;

	/**
	 * Maximum rows getPageRows returns for one page.
	 */
	public static final int CONVERSATIONS_PER_PAGE = 3;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, ConversationColumns.CONTENT_URI.getLastPathSegment() + "/#", CONVERSATIONS_ALL);
		uriMatcher.addURI(AUTHORITY, ConversationColumns.CONTENT_URI.getLastPathSegment() + "/#/#", CONVERSATION_ID); // select
		// UriMatcher's # matches digits only, so a literal -1 needs its own pattern; query parses
		// it as thread id -1.
		uriMatcher.addURI(AUTHORITY, ConversationColumns.CONTENT_URI.getLastPathSegment() + "/#/-1", CONVERSATION_ID); // select
		uriMatcher.addURI(AUTHORITY, ConversationColumns.CONTENT_URI.getLastPathSegment() + "/#/page/#",
				CONVERSATION_PAGE);
		// Message URIs are widget/thread, widget/-1 or widget/thread/message; with only a thread,
		// query passes message id -1 and getMessage picks the first message.
		uriMatcher.addURI(AUTHORITY, MessageColumns.CONTENT_URI.getLastPathSegment() + "/#/#", MESSAGE_ID); // select
		uriMatcher.addURI(AUTHORITY, MessageColumns.CONTENT_URI.getLastPathSegment() + "/#/-1", MESSAGE_ID); // select first
		uriMatcher.addURI(AUTHORITY, MessageColumns.CONTENT_URI.getLastPathSegment() + "/#/#/#", MESSAGE_ID);
		uriMatcher.addURI(AUTHORITY, SelectedThreadColumns.CONTENT_URI.getLastPathSegment() + "/#", SELECTED_THREAD);
		uriMatcher.addURI(AUTHORITY, FirstThreadColumns.CONTENT_URI.getLastPathSegment() + "/#", FIRST_THREAD);
		uriMatcher.addURI(AUTHORITY, SelectedMessageColumns.CONTENT_URI.getLastPathSegment() + "/#", SELECTED_MSG);
	}

	/**
	 * Collects the messages MessageManager delivers through onEntry, in delivery order; positions
	 * and "first message" everywhere in this provider mean that order.
	 */
	class MessageList extends EntryListener<SmsMmsMessage> {

		private List<SmsMmsMessage> messages = new ArrayList<SmsMmsMessage>();

		@Override
		public void onEntry(SmsMmsMessage message) {
			messages.add(message);
		}

		public SmsMmsMessage getMessage(int pos) {
			return messages.get(pos);
		}

		/**
		 * Linear search; returns null when the id is not in this thread's loaded messages.
		 */
		public SmsMmsMessage getMessageById(long id) {
			for (SmsMmsMessage msg : messages) {
				if (msg.getId() == id) {
					return msg;
				}
			}
			return null;
		}

		public int indexOf(SmsMmsMessage msg) {
			// A null message gives -1, the same as an id that is not found.
			return msg == null ? -1 : indexOf(msg.getId());
		}

		public int indexOf(long msgId) {
			for (int i = 0; i < messages.size(); i++) {
				SmsMmsMessage msg = messages.get(i);
				if (msg.getId() == msgId) {
					return i;
				}
			}
			return -1;
		}

		public int size() {
			return messages.size();
		}

		/**
		 * Counts messages whose read flag is false; getRows caps the result at 99 for display.
		 */
		public int getUnreadMessages() {
			int unreadMessages = 0;
			for (SmsMmsMessage msg : messages) {
				if (!msg.getRead()) {
					unreadMessages++;
				}
			}
			return unreadMessages;
		}

	}

	/**
	 * Null means not loaded; getConversations fills it and resetThreads empties it. Guarded by
	 * threadsLock.
	 */
	private List<Conversation> threads = null;

	/**
	 * Per-thread message lists keyed by thread id; every access synchronizes on the map itself.
	 */
	private HashMap<Long, MessageList> messages = new HashMap<Long, MessageList>();

	/**
	 * Cached rows for all threads, null until getRows builds them; guarded by rowsLock. getRows
	 * takes threadsLock while holding rowsLock, and no code takes them the other way round, so
	 * keep that order.
	 */
	private ArrayList<ArrayList<Object>> rows = null;

	private Lock rowsLock = new ReentrantLock();

	private Lock threadsLock = new ReentrantLock();

	/**
	 * Per widget id, the conversation and message the widget last fetched through getMessage;
	 * handleMessage reads selectedMessages to decide each widget's next state.
	 */
	private SparseArray<Conversation> selectedThreads = new SparseArray<Conversation>();

	private SparseArray<SmsMmsMessage> selectedMessages = new SparseArray<SmsMmsMessage>();

	private UpdateHandler updateHandler = null;

	@Override
	public boolean onCreate() {
		// These actions are the only ones handleMessage distinguishes; an action not listed here
		// never reaches it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenmevia.android.lib.MESSAGE_RECEIVED");
		filter.addAction("com.zenmevia.android.lib.MESSAGE_SENT");
		filter.addAction("com.zenmevia.android.lib.MESSAGE_READ");
		filter.addAction("com.zenmevia.android.lib.CONVERSATION_READ");
		filter.addAction("com.zenmevia.android.lib.MESSAGE_DELETE");
		filter.addAction("com.zenmevia.android.lib.CONVERSATION_DELETE");
		filter.addAction("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		getContext().registerReceiver(new UpdateReceiver(), filter);

		// Background priority thread whose looper runs every cache update and widget broadcast.
		HandlerThread thread = new HandlerThread("ConversationsUpdateThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		updateHandler = new UpdateHandler(thread.getLooper());
		return false;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Both conversation list forms are directory types; every other match is a single-item
		// type.
		switch (uriMatcher.match(uri)) {
		case CONVERSATIONS_ALL:
			type = ConversationColumns.CONTENT_TYPE;
			break;
		case CONVERSATION_ID:
			type = ConversationColumns.CONTENT_ITEM_TYPE;
			break;
		case CONVERSATION_PAGE:
			type = ConversationColumns.CONTENT_TYPE;
			break;
		case MESSAGE_ID:
			type = MessageColumns.CONTENT_ITEM_TYPE;
			break;
		case SELECTED_THREAD:
			type = SelectedThreadColumns.CONTENT_ITEM_TYPE;
			break;
		case SELECTED_MSG:
			type = SelectedMessageColumns.CONTENT_ITEM_TYPE;
			break;
		case FIRST_THREAD:
			type = FirstThreadColumns.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Parsed before matching, so a URI without a numeric second segment fails here with a
		// parsing or index exception rather than the IllegalArgumentException below.
		int widgetId = Integer.parseInt(uri.getPathSegments().get(1));

		Cursor cursor;
		ArrayList<ArrayList<Object>> resultsRows;
		long id;

		switch (uriMatcher.match(uri)) {
		case CONVERSATIONS_ALL:
			resultsRows = getRows(widgetId);
			cursor = new ArrayListCursor(ConversationColumns.PROJECTION, resultsRows);
			break;
		case CONVERSATION_ID:
			id = Long.parseLong(uri.getPathSegments().get(2));
			resultsRows = getRows(widgetId, id);
			cursor = new ArrayListCursor(ConversationColumns.PROJECTION, resultsRows);
			break;
		case CONVERSATION_PAGE:
			// For widget_conv/5/page/12 the segments are widget_conv, 5, page, 12, so segment 3 is
			// the thread id that begins the page.
			id = Long.parseLong(uri.getPathSegments().get(3));
			resultsRows = getPageRows(widgetId, id);
			cursor = new ArrayListCursor(ConversationColumns.PROJECTION, resultsRows);
			break;
		case MESSAGE_ID:
			id = Long.parseLong(uri.getPathSegments().get(2));
			long msgId = -1;
			// Only the widget/thread/message form has a fourth segment; otherwise msgId stays -1.
			if (uri.getPathSegments().size() > 3) {
				msgId = Long.parseLong(uri.getPathSegments().get(3));
			}
			resultsRows = getMessage(widgetId, id, msgId);
			cursor = new ArrayListCursor(MessageColumns.PROJECTION, resultsRows);
			break;
		case SELECTED_THREAD:
			resultsRows = getSelectedThread(widgetId);
			cursor = new ArrayListCursor(SelectedThreadColumns.PROJECTION, resultsRows);
			break;
		case FIRST_THREAD:
			resultsRows = getFirstThread(widgetId);
			cursor = new ArrayListCursor(FirstThreadColumns.PROJECTION, resultsRows);
			break;
		case SELECTED_MSG:
			resultsRows = getSelectedMessage(widgetId);
			cursor = new ArrayListCursor(SelectedMessageColumns.PROJECTION, resultsRows);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return cursor;
	}

	private ArrayList<ArrayList<Object>> getRows(int widgetId) {
		return getRows(widgetId, -1);
	}

	/**
	 * Rows for all threads are built once and cached until resetRows; rows built with a threadId
	 * filter are not cached, and a call with a threadId while the cache is filled returns the cached
	 * rows unchanged. A copy of the list is returned so callers can't alter the cache.
	 */
	private ArrayList<ArrayList<Object>> getRows(int widgetId, long threadId) {
		rowsLock.lock();
		try {
			ArrayList<ArrayList<Object>> result = rows;
			if (result == null) {
				result = new ArrayList<ArrayList<Object>>();
				int pos = 0;

				List<Conversation> threads = getConversations();
				// The neighbour ids come from the full list even when a threadId filter drops
				// other rows.
				for (int i = 0; i < threads.size(); i++) {
					Conversation c = threads.get(i);

					long prevThreadId = -1;
					long nextThreadId = -1;
					if (i > 0) {
						prevThreadId = threads.get(i - 1).getThreadId();
					}
					if (i < threads.size() - 1) {
						nextThreadId = threads.get(i + 1).getThreadId();
					}

					long tid = c.getThreadId();
					// A negative threadId keeps every thread; a valid one keeps only the matching
					// thread.
					if (threadId < 0 || threadId == tid) {
						ArrayList<Object> row = new ArrayList<Object>();

						String unreadMessages = "";
						int unreadIcon = -1;
						if (c.hasUnreadMessages()) {
							int msgCount = getMessages(tid).getUnreadMessages();
							// Example: 150 unread messages display as "99".
							if (msgCount > 99) {
								msgCount = 99;
							}
							unreadMessages += msgCount;
							unreadIcon = R.drawable.conv_widget_badge;
						}

						// pos counts every thread, including filtered-out ones, so _ID is the
						// thread's index in the full list: filtering to the third thread yields
						// one row with _ID 2.
						row.add(pos);
						row.add(tid);
						row.add(unreadMessages);
						row.add(c.getMessageCount());
						row.add(unreadIcon);
						// May resolve recipients and load a contact picture, so building the cache
						// can be slow the first time.
						row.add(getAvatar(c));
						row.add(prevThreadId);
						row.add(nextThreadId);
						result.add(row);
					}
					pos++;
				}
				if (threadId < 0) {
					rows = result;
				}
			}
			// The copy shares the row lists themselves; only the outer list is new.
			return new ArrayList<ArrayList<Object>>(result);
		} finally {
			rowsLock.unlock();
		}
	}

	private ArrayList<ArrayList<Object>> getPageRows(int widgetId, long tid) {
		ArrayList<ArrayList<Object>> allRows = getRows(widgetId);
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		if (allRows != null) {
			// If tid is not found, pos stays 0 and the page starts at the first thread.
			int pos = 0;
			for (int i = 0; i < allRows.size(); i++) {
				ArrayList<Object> row = allRows.get(i);
				long threadId = ((Long) row.get(1));
				if (threadId == tid) {
					pos = i;
					break;
				}
			}
			// Example: threads A to E with tid D give D and E, two rows, because the list ends
			// before three.
			for (int i = pos, j = 0; i < allRows.size() && j < CONVERSATIONS_PER_PAGE; i++, j++) {
				ArrayList<Object> row = allRows.get(i);
				rows.add(row);
			}
		}
		return rows;
	}

	private byte[] getAvatar(Conversation c) {
		byte[] avatar = null;
		String[] recipientIds = c.getRecipientIds();
		// Only single-recipient conversations get an avatar; group threads return null.
		if (recipientIds.length == 1) {
			// Recipients are resolved on demand when the conversation has none yet.
			if (c.getRecipients() == null || c.getRecipients().size() == 0) {
				MessageManager.resolveConversationRecipients(getContext(), c);
			}
			ContactList recipients = c.getRecipients();
			Contact contact = recipients.get(0);
			if (!contact.isAvatarLoaded()) {
				App.getContactManager().loadAvatar(contact, null);
			}
			if (contact.getAvatar() != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless and ignores the quality argument, so 0 does not reduce image
				// quality.
				contact.getAvatar().compress(Bitmap.CompressFormat.PNG, 0, bos);
				avatar = bos.toByteArray();
			}
		}
		return avatar;
	}

	private ArrayList<ArrayList<Object>> getMessage(int widgetId, long threadId, long messageId) {
		ArrayList<ArrayList<Object>> resultsRows = new ArrayList<ArrayList<Object>>();
		if (threadId >= 0) {
			Conversation c = getConversation(threadId);
			// Conversations that are not in the cached list, or that have no recipient ids, yield
			// an empty result and leave the widget's selection unchanged.
			if (c != null && c.getRecipientIds() != null && c.getRecipientIds().length != 0) {
				if (c.getRecipients() == null) {
					MessageManager.resolveConversationRecipients(getContext(), c);
				}
				MessageList messages = getMessages(threadId);
				// A negative message id selects the first loaded message of the thread.
				if (messageId < 0 && messages.size() > 0) {
					SmsMmsMessage msg = messages.getMessage(0); // first
					if (msg != null) {
						messageId = msg.getId();
					}
				}
				// A message id not in this thread's loaded list gives no row.
				SmsMmsMessage msg = messages.getMessageById(messageId);
				if (msg != null) {
					ArrayList<Object> row = new ArrayList<Object>();

					// Example shape: the locale's time format, then " - ", then the date in the
					// widget's own format resource.
					String time = DateFormat.getTimeFormat(getContext()).format(msg.getDate()) + " - ";
					time += DateFormat.format(getContext().getString(R.string.conversation_widget_date_format),
							msg.getDate()).toString();

					String name = "";
					String number = "";
					// Names join with ", " and numbers with ","; an empty or missing name becomes
					// the unknown-contact label, so two recipients Ann and an unnamed one give
					// "Ann, " plus that label.
					for (Contact contact : c.getRecipients()) {
						if (name.length() > 0) {
							name += ", ";
						}
						if (number.length() > 0) {
							number += ",";
						}

						String contactName = contact.getName();
						if (contactName == null || "".equals(contactName)) {
							contactName = getContext().getString(R.string.conversation_list_unknown_contact);
						}
						name += contactName;
						number += contact.getNumber();
					}

					byte[] avatar = null;
					if (c.getRecipients().size() == 1) {
						Contact contact = c.getRecipients().get(0);
						if (!contact.isAvatarLoaded()) {
							App.getContactManager().loadAvatar(contact, null);
						}
						if (contact.getAvatar() != null) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							contact.getAvatar().compress(Bitmap.CompressFormat.PNG, 0, bos);
							avatar = bos.toByteArray();
						}
					}

					String body = msg.getBody();

					// Strips multimedia links from the body so the widget shows only the text.
					body = MultimediaAttachment.removeMultimediaLinks(body);

					int pos = messages.indexOf(msg);
					long prevMessageId = -1;
					long nextMessageId = -1;
					if (pos > 0) {
						SmsMmsMessage prevMessage = messages.getMessage(pos - 1);
						if (prevMessage != null) {
							prevMessageId = prevMessage.getId();
						}
					}
					if (pos < messages.size() - 1) {
						SmsMmsMessage nextMessage = messages.getMessage(pos + 1);
						if (nextMessage != null) {
							nextMessageId = nextMessage.getId();
						}
					}

					// every message outside folder 1 counts as written by the user
					int self = 0;
					if (msg.getFolder() != 1) {
						self = 1;
					}

					row.add(pos);
					row.add(msg.getId());
					row.add(time);
					row.add(body);
					row.add(name);
					row.add(number);
					row.add(avatar);
					row.add(msg.getRead() ? 1 : 0);
					row.add(messages.size());
					row.add(prevMessageId);
					row.add(nextMessageId);
					row.add(self);
					resultsRows.add(row);

					// Recording the selection here is what lets handleMessage and the
					// selected-thread and selected-message queries know what each widget shows.
					selectedThreads.put(widgetId, c);
					selectedMessages.put(widgetId, msg);
				}
			}
		}
		return resultsRows;
	}

	private ArrayList<ArrayList<Object>> getSelectedThread(int widgetId) {
		ArrayList<ArrayList<Object>> resultsRows = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> row = new ArrayList<Object>();
		// Empty result when the widget has not fetched a message yet.
		Conversation c = selectedThreads.get(widgetId);
		if (c != null) {
			row.add(c.getThreadId());
			resultsRows.add(row);
		}
		return resultsRows;
	}

	private ArrayList<ArrayList<Object>> getFirstThread(int widgetId) {
		ArrayList<ArrayList<Object>> resultsRows = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> row = new ArrayList<Object>();
		// Uses the cached conversation list, loading it first if needed; empty when there are no
		// conversations.
		List<Conversation> conversations = getConversations();
		if (conversations != null && conversations.size() > 0) {
			row.add(conversations.get(0).getThreadId());
			resultsRows.add(row);
		}
		return resultsRows;
	}

	private ArrayList<ArrayList<Object>> getSelectedMessage(int widgetId) {
		ArrayList<ArrayList<Object>> resultsRows = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> row = new ArrayList<Object>();
		// Empty result when the widget has not fetched a message yet.
		SmsMmsMessage selectedMessage = selectedMessages.get(widgetId);
		if (selectedMessage != null) {
			row.add(selectedMessage.getId());
			row.add(selectedMessage.getThreadId());
			row.add(selectedMessage.getRead() ? 0 : 1);
			resultsRows.add(row);
		}
		return resultsRows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Writes are not supported; update and delete report zero rows, and insert returns null.
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	private List<Conversation> getConversations() {
		threadsLock.lock();
		try {
			if (threads == null) {
				// The list is kept as returned and is changed in place below, by
				// updateConversation and by deleteConversation.
				threads = MessageManager.getConversationList(getContext(), false);
				// remove empty conversations with drafts
				for (int i = 0; i < threads.size(); i++) {
					Conversation t = threads.get(i);
					// Stepping i back after a removal keeps the next conversation from being
					// skipped: removing index 2 shifts the old index 3 into index 2, which is then
					// checked.
					if (t.hasDraft() && t.getMessageCount() == 0) {
						threads.remove(i);
						i--;
					}
				}
			}
			// Callers get a copy so they can iterate without holding threadsLock; the Conversation
			// objects are shared.
			return new ArrayList<Conversation>(threads);
		} finally {
			threadsLock.unlock();
		}
	}

	/**
	 * Linear search over the cached list; null when the thread is not in it.
	 */
	private Conversation getConversation(long threadId) {
		for (Conversation c : getConversations()) {
			if (c.getThreadId() == threadId) {
				return c;
			}
		}
		return null;
	}

	private void resetRows() {
		rowsLock.lock();
		rows = null;
		rowsLock.unlock();
	}

	private void resetThreads() {
		threadsLock.lock();
		threads = null;
		threadsLock.unlock();
	}

	private void updateConversations() {
		// Resets all three caches; each is rebuilt on its next use.
		resetRows();
		resetThreads();
		synchronized (messages) {
			messages.clear(); // reset all messages
		}
	}

	private void updateConversation(long threadId, boolean rearrange) {
		// The all-thread rows are dropped first so no query serves rows for the old thread state.
		resetRows();

		synchronized (messages) {
			messages.remove(threadId);
		}

		threadsLock.lock();
		try {
			// If the list is not loaded, nothing is patched, since the next getConversations loads
			// it fresh.
			if (threads != null) {
				int pos = 0;
				for (int i = 0; i < threads.size(); i++) {
					Conversation t = threads.get(i);
					if (t.getThreadId() == threadId) {
						threads.remove(i);
						// With rearrange the thread is put back at index 0; without it, at its old
						// index. A thread not found in the list is inserted at index 0 either way.
						if (!rearrange) {
							pos = i;
						}
						break;
					}
				}
				// A null result means the thread no longer exists, so it stays removed.
				Conversation thread = MessageManager.getConversation(getContext(), threadId, false);
				if (thread != null) {
					threads.add(pos, thread);
				}
			}
		} finally {
			threadsLock.unlock();
		}
	}

	private void deleteConversation(long threadId) {
		resetRows();

		threadsLock.lock();
		try {
			// Only the cached list is changed; the thread's message list stays in the map until
			// updateConversation or updateConversations drops it.
			if (threads != null) {
				for (int i = 0; i < threads.size(); i++) {
					Conversation t = threads.get(i);
					if (t.getThreadId() == threadId) {
						threads.remove(i);
						break;
					}
				}
			}
		} finally {
			threadsLock.unlock();
		}
	}

	/**
	 * Messages are loaded per thread on first use and kept until updateConversation removes the
	 * thread or updateConversations clears all. Every access to this map is synchronized on it,
	 * since the update handler's thread and query calls can overlap.
	 */
	private MessageList getMessages(long threadId) {
		synchronized (messages) {
			if (!messages.containsKey(threadId)) {
				MessageList m = new MessageList();
				// MessageManager.getMessages fills m through its onEntry callback while the map
				// lock is held, so other threads wait for the load.
				MessageManager.getMessages(getContext(), threadId, m);
				messages.put(threadId, m);
			}
			return messages.get(threadId);
		}
	}

}
