/*
 * Receives widget broadcasts and turns each one into background work for UpdateTask. onReceive
 * finds the widget id from the standard extra or, failing that, the scroll host's extra, then
 * dispatches on the action. Most helpers build a fresh Intent carrying the widget id, an
 * UpdateTask action name and copied thread or message ids, then run a new UpdateTask with the
 * current config. For scrollable widgets, createScrollableContacts sends the host a start request
 * describing the data URI, layouts and column-to-view mapping, and item clicks from the host come
 * back through onClick as thread selections. Per-widget preferences decide whether a widget is
 * scrollable and whether its scroll setup is done.
 */
package com.zenmevia.android.sms.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.ConversationWidgetPreferences;
import com.zenmevia.android.sms.activity.ScrollableConversationWidgetActivity;
import com.zenmevia.android.sms.provider.ConversationsProvider;
import com.zenmevia.android.sms.theme.MysmsTheme;

public class ConversationWidget extends AppWidgetProvider {

	public static final String INTENT_ACTION_DUMMY = "com.zenmevia.android.sms.widget.DUMMY_ACTION";

	public static final String INTENT_ACTION_CONFIG_CHANGE = "android.intent.action.CONFIGURATION_CHANGED";

	public static final String INTENT_ACTION_WIDGET_RESIZE = "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE";

	public static final String INTENT_ACTION_SELECT_THREAD = "com.zenmevia.android.sms.widget.SELECT_THREAD";

	public static final String INTENT_ACTION_COMPOSE_MESSAGE = "com.zenmevia.android.sms.widget.COMPOSE_MESSAGE";

	public static final String INTENT_ACTION_SELECT_MESSAGE = "com.zenmevia.android.sms.widget.SELECT_MESSAGE";

	public static final String INTENT_ACTION_UPDATE_CONVERSATION = "com.zenmevia.android.sms.widget.UPDATE_CONVERSATION";

	public static final String INTENT_ACTION_CLEAR = "com.zenmevia.android.sms.widget.CLEAR";

	public static final String INTENT_ACTION_CREATE_SCROLL = "com.zenmevia.android.sms.widget.CREATE_SCROLL";

	public static final String INTENT_EXTRA_THREAD_ID = "thread_id";

	public static final String INTENT_EXTRA_MESSAGE_ID = "message_id";

	public static final String INTENT_EXTRA_UPDATE = "update";

	/**
	 * True when at least one instance of this provider is placed on a home screen.
	 */
	public static boolean isEnabled(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ConversationWidget.class));
		return appWidgetIds.length > 0;
	}

	/**
	 * Starts from the library defaults and replaces them with the theme's config only when the
	 * theme manager returns a theme for R.style.Mysms.
	 */
	public static ConversationWidgetConfig getConfig() {
		ConversationWidgetConfig config = new ConversationWidgetConfig();
		MysmsTheme theme = App.getThemeManager().getTheme(R.style.Mysms);
		if (theme != null) {
			config = theme.getConversationWidgetConfig();
		}
		return config;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to -1 when the extra is absent; the check below treats 0 as missing as well.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

		// fall back to the widget id sent by the scroll widget host
		if (appWidgetId <= 0) {
			appWidgetId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", -1);
		}

		String action = intent.getAction();
		// Actions that match none of these branches are left entirely to super.onReceive.
		if (TextUtils.equals(action, INTENT_ACTION_SELECT_THREAD)) {
			selectThread(context, intent, appWidgetId);
		} else if (TextUtils.equals(action, INTENT_ACTION_WIDGET_RESIZE)) {
			resizeWidget(context, appWidgetId);
		} else if (TextUtils.equals(action, INTENT_ACTION_SELECT_MESSAGE)) {
			selectMessage(context, intent, appWidgetId);
		} else if (TextUtils.equals(action, INTENT_ACTION_COMPOSE_MESSAGE)) {
			composeMessage(context, intent, appWidgetId);
		} else if (TextUtils.equals(action, INTENT_ACTION_UPDATE_CONVERSATION)) {
			updateConversation(context, intent, appWidgetId);
		} else if (TextUtils.equals(action, INTENT_ACTION_CLEAR)) {
			clearWidget(context, appWidgetId);
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_READY")) {
			onReady(context, appWidgetId);
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")) {
			onClick(context, intent);
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {
			onClick(context, intent);
		} else if (TextUtils.equals(action, INTENT_ACTION_CREATE_SCROLL)) {
			createScrollableContacts(context, appWidgetId);
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) {
			String message = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE");
			// The host's error text is logged with no exception attached.
			App.error(message, null);
		}

		// Runs after every branch so the standard widget broadcasts still reach onUpdate and the
		// other AppWidgetProvider callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Starts one separate UpdateTask per widget id.
		for (int appWidgetId : appWidgetIds) {
			initWidget(context, appWidgetId);
		}
	}

	/**
	 * When the scroll host reports it is ready, opens the setup activity for a widget whose scroll
	 * setup is not yet done. FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not
	 * an activity.
	 */
	private void onReady(Context context, int appWidgetId) {
		if (!isScrollConfigured(context, appWidgetId)) {
			Intent configIntent = new Intent(context, ScrollableConversationWidgetActivity.class);
			configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.startActivity(configIntent);
		}
	}

	protected void initWidget(Context context, int appWidgetId) {
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(UpdateTask.INTENT_EXTRA_ACTION, UpdateTask.actions.initWidget.name());

		new UpdateTask(context, intent, getConfig()).execute();
	}

	protected void resizeWidget(Context context, int appWidgetId) {
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(UpdateTask.INTENT_EXTRA_ACTION, UpdateTask.actions.resizeWidget.name());

		new UpdateTask(context, intent, getConfig()).execute();
	}

	/**
	 * Copies only the thread id (default -1) and the update flag (default 0) from the incoming
	 * intent; no other extras reach UpdateTask.
	 */
	protected void selectThread(Context context, Intent in, int appWidgetId) {
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(UpdateTask.INTENT_EXTRA_ACTION, UpdateTask.actions.selectThread.name());
		intent.putExtra(INTENT_EXTRA_THREAD_ID, in.getLongExtra(INTENT_EXTRA_THREAD_ID, -1));
		intent.putExtra(INTENT_EXTRA_UPDATE, in.getIntExtra(INTENT_EXTRA_UPDATE, 0));

		new UpdateTask(context, intent, getConfig()).execute();
	}

	/**
	 * Like selectThread, but also copies the message id, again defaulting to -1.
	 */
	protected void selectMessage(Context context, Intent in, int appWidgetId) {
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(UpdateTask.INTENT_EXTRA_ACTION, UpdateTask.actions.selectMessage.name());
		intent.putExtra(INTENT_EXTRA_THREAD_ID, in.getLongExtra(INTENT_EXTRA_THREAD_ID, -1));
		intent.putExtra(INTENT_EXTRA_MESSAGE_ID, in.getLongExtra(INTENT_EXTRA_MESSAGE_ID, -1));
		intent.putExtra(INTENT_EXTRA_UPDATE, in.getIntExtra(INTENT_EXTRA_UPDATE, 0));

		new UpdateTask(context, intent, getConfig()).execute();
	}

	/**
	 * Passes thread and message ids but no update flag, so UpdateTask sees none for this action.
	 */
	protected void composeMessage(Context context, Intent in, int appWidgetId) {
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(UpdateTask.INTENT_EXTRA_ACTION, UpdateTask.actions.composeMessage.name());
		intent.putExtra(INTENT_EXTRA_THREAD_ID, in.getLongExtra(INTENT_EXTRA_THREAD_ID, -1));
		intent.putExtra(INTENT_EXTRA_MESSAGE_ID, in.getLongExtra(INTENT_EXTRA_MESSAGE_ID, -1));

		new UpdateTask(context, intent, getConfig()).execute();
	}

	/**
	 * Either, both or neither selection may run. With thread 7 and message 42, selectThread and
	 * then selectMessage each start their own UpdateTask. With both ids at -1, no task starts and
	 * only the list notification below can happen.
	 */
	protected void updateConversation(Context context, Intent in, int appWidgetId) {
		long threadId = in.getLongExtra(INTENT_EXTRA_THREAD_ID, -1);
		long messageId = in.getLongExtra(INTENT_EXTRA_MESSAGE_ID, -1);

		// Written into the incoming intent before delegating, because selectThread and
		// selectMessage copy the update flag from it.
		in.putExtra(INTENT_EXTRA_UPDATE, 1);

		if (threadId >= 0) {
			selectThread(context, in, appWidgetId);
		}

		if (messageId >= 0) {
			selectMessage(context, in, appWidgetId);
		}

		// notify the scrollable list of the change
		if (isScrollable(context, appWidgetId)) {
			// Same URI that createScrollableContacts registers with the host, so this notification
			// lets the host requery that widget's list.
			Uri listViewUri = ContentUris.withAppendedId(ConversationsProvider.ConversationColumns.CONTENT_URI, appWidgetId);
			context.getContentResolver().notifyChange(listViewUri, null);
		}
	}

	protected void clearWidget(Context context, int appWidgetId) {
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(UpdateTask.INTENT_EXTRA_ACTION, UpdateTask.actions.clearWidget.name());

		new UpdateTask(context, intent, getConfig()).execute();
	}

	/**
	 * Asks the scroll host to replace the widget's conversations area with a list backed by
	 * ConversationsProvider.
	 */
	private void createScrollableContacts(Context context, int appWidgetId) {
		Intent intent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
		final ConversationWidgetConfig config = getConfig();
		final String uri = ContentUris.withAppendedId(ConversationsProvider.ConversationColumns.CONTENT_URI, appWidgetId).toString();

		// put the "close" intent
		{
			Intent closeScrollIntent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE");
			closeScrollIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			closeScrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", uri);
			context.sendBroadcast(closeScrollIntent);
		}
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", appWidgetId);

		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", config.conversationsAreaResId);

		// Allows the host to requery, which the notifyChange in updateConversation relies on.
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", true);

		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.conversation_widget_list_view);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.conversation_widget_list_item_view);

		putProvider(intent, uri);
		putMapping(intent);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", true);

		context.sendBroadcast(intent);
	}

	/**
	 * Sends the provider's full projection with null selection, arguments and sort order, so
	 * filtering and ordering are left to the provider.
	 */
	private void putProvider(Intent i, String dataUri) {
		if (i != null) {
			final String[] projection = ConversationsProvider.ConversationColumns.PROJECTION;
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;

			i.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUri);
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", projection);
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgs);
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
		}
	}

	/**
	 * Fills five parallel arrays where index cj describes one view, giving its cursor column, type
	 * code, view id, default resource and clickability. The last assignment in each group uses
	 * cj++, which moves to the next slot. Adding a view means growing all five arrays beyond 5.
	 */
	private void putMapping(Intent i) {
		if (i != null) {
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", 1);
			int cj = 0;
			final int[] cursorIndices = new int[5];
			final int[] viewIds = new int[5];
			final int[] viewTypes = new int[5];
			final int[] defaultResource = new int[5];
			final boolean[] viewClickable = new boolean[5];

			// The two container entries take cursor index -1, while the later entries read columns
			// 2, 4 and 5.
			cursorIndices[cj] = -1;
			viewTypes[cj] = 99;
			viewIds[cj] = R.id.conversation_widget_list_item;
			defaultResource[cj] = 0;
			viewClickable[cj++] = false;

			cursorIndices[cj] = -1;
			viewTypes[cj] = 99;
			viewIds[cj] = R.id.conversation_widget_list_frame;
			defaultResource[cj] = 0;
			viewClickable[cj++] = false;

			cursorIndices[cj] = 2;
			viewTypes[cj] = 100;
			viewIds[cj] = R.id.conversation_widget_unread_count;
			defaultResource[cj] = 0;
			viewClickable[cj++] = false;

			cursorIndices[cj] = 4;
			viewTypes[cj] = 102;
			viewIds[cj] = R.id.conversation_widget_unread_icon;
			defaultResource[cj] = 0;
			viewClickable[cj++] = false;

			cursorIndices[cj] = 5;
			viewTypes[cj] = 101;
			viewIds[cj] = R.id.conversation_widget_list_icon;
			defaultResource[cj] = R.drawable.ic_contact_picture;
			// Only the contact icon entry is clickable, and it falls back to ic_contact_picture.
			viewClickable[cj++] = true;

			i.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewClickable);
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", defaultResource);
			i.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
		}
	}

	/**
	 * Reads the widget id only from the scroll host's extra, not from the value onReceive
	 * computed.
	 */
	private synchronized void onClick(Context context, Intent src) {
		final int appWidgetId = src.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", -1);

		// The item position string is parsed as the thread id. A missing or non-numeric value
		// makes Long.parseLong throw NumberFormatException, so threadId stays -1 and nothing is
		// selected. For example, "12" with widget id 3 selects thread 12.
		final String thread = src.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
		long threadId = -1;
		try {
			threadId = Long.parseLong(thread);
		} catch (NumberFormatException e) {
			// do nothing
		}

		if (threadId >= 0 && appWidgetId >= 0) {
			// Stored as a long because selectThread reads the thread id with getLongExtra.
			src.putExtra(INTENT_EXTRA_THREAD_ID, threadId);
			selectThread(context, src, appWidgetId);
		}
	}

	/**
	 * Builds a new preferences object for the widget on every call and returns its scrollable
	 * setting.
	 */
	public static boolean isScrollable(Context context, int appWidgetId) {
		ConversationWidgetPreferences preferences = new ConversationWidgetPreferences(context, appWidgetId);
		return preferences.isScrollable();
	}

	/**
	 * Reads the widget's stored scroll-setup state; onReady uses it to decide whether to open the
	 * setup activity.
	 */
	public static boolean isScrollConfigured(Context context, int appWidgetId) {
		ConversationWidgetPreferences preferences = new ConversationWidgetPreferences(context, appWidgetId);
		return preferences.isScrollConfigured();
	}
}
