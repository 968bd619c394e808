/*
 * Builds and refreshes a conversation home-screen widget from rows served by
 * ConversationsProvider. doInBackground reads an action name and widget, thread and message ids
 * from the launching Intent and hands off to one handler. Most handlers fill a single lazily
 * created RemoteViews and push it through AppWidgetManager. Clickable views get PendingIntents
 * back to ConversationWidget that carry an action string and ids, so each tap starts another
 * round. The previous selection is read before a message is drawn, and that decides whether the
 * previously shown unread message gets marked read.
 */
package com.zenmevia.android.sms.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.zenmevia.android.sms.activity.MessageListActivity;
import com.zenmevia.android.sms.activity.WidgetQuickComposeMessageActivity;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.MessageNotification;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.provider.ConversationsProvider;

import java.util.ArrayList;

/**
 * Runs one widget update per instance. Construct it with the launching Intent and the widget's
 * layout config, then execute it; the Intent extras are read only inside doInBackground.
 */
public class UpdateTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * The extra named by this key must hold the exact name of an actions constant. doInBackground
	 * passes it to Enum.valueOf, which throws IllegalArgumentException for an unknown name and
	 * NullPointerException when the extra is absent.
	 */
	public static String INTENT_EXTRA_ACTION = "com.zenmevia.android.sms.widget.UPDATE_SERVICE_ACTION";

	/**
	 * Constant names double as the strings carried in the INTENT_EXTRA_ACTION extra, so renaming
	 * one changes which Intents doInBackground accepts.
	 */
	public enum actions {
		initWidget, 
		selectThread, 
		selectMessage, 
		composeMessage,
		clearWidget, 
		resizeWidget, 
		createScroll
	};

	private Context context = null;
	private Intent intent = null;
	/**
	 * Created on first use by getRemoteViews and reused by every handler in this task. When
	 * selectThread calls selectMessage and updateButtons, all their changes build up in this one
	 * object before each updateAppWidget call.
	 */
	private RemoteViews remoteView = null;
	
	/**
	 * Supplies the package, the layout and every view id that the handlers write to, including the
	 * three-slot arrays indexed by buildButton.
	 */
	private ConversationWidgetConfig config;
	
	public UpdateTask(Context context, Intent intent, ConversationWidgetConfig config) {
		this.context = context;
		this.intent = intent;
		this.config = config;
	}
	
	@Override
	protected Boolean doInBackground(Void... args) {
		String actionString = intent.getStringExtra(INTENT_EXTRA_ACTION);
		int widgetId = intent.getIntExtra("appWidgetId",-1);
		UpdateTask.actions action = UpdateTask.actions.valueOf(actionString);
		long threadId = intent.getLongExtra("thread_id", -1);
		long messageId = intent.getLongExtra("message_id", -1);
		boolean update = intent.getIntExtra("update", 0) == 1;

		switch (action) {
			case initWidget:
			case resizeWidget:
				threadId = getFirstThreadId(widgetId);
				selectThread(widgetId, threadId, update);

				if (ConversationWidget.isScrollable(context, widgetId)) {
					createScroll(widgetId);
				}
				break;
	
			case createScroll:
				createScroll(widgetId);
				break;
				
			case selectThread:
				selectThread(widgetId, threadId, update);
				break;
	
			case selectMessage:
				selectMessage(widgetId, threadId, messageId, update);
				break;
	
			case composeMessage:
				composeMessage(widgetId, threadId, messageId);
				break;
				
			case clearWidget:
				clearWidget(widgetId);
				break;
	
		}
		return true;
	}
	
	/**
	 * Builds a PendingIntent request code from the string "widgetId|resId", so widget 5 and view
	 * 2131 hash "5|2131". With FLAG_UPDATE_CURRENT, a distinct code per widget and button makes a
	 * new intent replace only that button's old one.
	 */
	protected int getPid(int appWidgetId, int resId) {
		String val = appWidgetId + "|" + resId;
		return val.hashCode();
	}

	protected RemoteViews getRemoteViews() {
		if (remoteView == null) {
			remoteView = new RemoteViews(config.packageName, config.layoutResId);
		}
		
		return remoteView;
	}

	/**
	 * Returns the _ID of the first row for this widget, or -1 when the provider returns no rows.
	 * The cursor is closed before returning.
	 */
	protected long getFirstThreadId(int appWidgetId) {
		long ret = -1;
		Uri uri = ContentUris.withAppendedId(ConversationsProvider.FirstThreadColumns.CONTENT_URI, appWidgetId);
		Cursor c = context.getContentResolver().query(uri, ConversationsProvider.ConversationColumns.PROJECTION, null, null, null);
		
		if (c.moveToNext()) {
			ret = c.getLong(c.getColumnIndex(BaseColumns._ID));
		}
		c.close();
		
		return ret;
	}

	/**
	 * A negative thread id leaves the widget untouched. For a fresh selection, not a refresh, the
	 * thread's message is drawn first through selectMessage with message id -1, so the provider
	 * picks which message to show. In non-scrollable mode the contact buttons are redrawn into the
	 * same views before the final push.
	 */
	protected void selectThread(int appWidgetId, long threadId, boolean update) {
		if (threadId >= 0) {
			if (!update) {
				selectMessage(appWidgetId, threadId, -1, false);
			}
			
			// Getting a reference to RemoteViews of the Widget program.
			RemoteViews views = getRemoteViews();

			//contacts
			if (!ConversationWidget.isScrollable(context, appWidgetId)) {
				updateButtons(appWidgetId, threadId);
			}

			//AppWidgetManager widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	/**
	 * Reads the widget's current selection first, so it can decide afterward whether that message
	 * should be marked read. It then loads the requested message, or lets the provider choose one
	 * when messageId is negative, because the URI then ends at the thread.
	 */
	private void selectMessage(int appWidgetId, long threadId, long messageId, boolean update) {
		Uri uri = ContentUris.withAppendedId(ConversationsProvider.SelectedMessageColumns.CONTENT_URI, appWidgetId);
		Cursor c;
		
		long prevMessage = -1;
		long prevThreadId = -1;
		boolean unread = false;
		
		c = context.getContentResolver().query(uri, ConversationsProvider.SelectedMessageColumns.PROJECTION, null, null, null);
		if (c.moveToNext()) {
			prevMessage = c.getLong(c.getColumnIndex(BaseColumns._ID));
			prevThreadId = c.getLong(c.getColumnIndex("thread_id"));
			unread = c.getLong(c.getColumnIndex("unread")) == 1;
		}		
		c.close();
		
		if (messageId >= 0) {
			uri = ContentUris.withAppendedId(
					ContentUris.withAppendedId(
							ContentUris.withAppendedId(ConversationsProvider.MessageColumns.CONTENT_URI, appWidgetId), 
							threadId), 
						messageId);
		} else {
			uri = ContentUris.withAppendedId(
					ContentUris.withAppendedId(ConversationsProvider.MessageColumns.CONTENT_URI, appWidgetId), 
					threadId);
		}
		
		c = context.getContentResolver().query(uri, ConversationsProvider.MessageColumns.PROJECTION, null, null, null);
		if (c.moveToNext()) {
			String name = c.getString(c.getColumnIndex("name"));
			String time = c.getString(c.getColumnIndex("time"));
			CharSequence body = c.getString(c.getColumnIndex("body"));
			int count = c.getInt(c.getColumnIndex("msg_count"));
			String number = c.getString(c.getColumnIndex("number"));
			boolean read = c.getInt(c.getColumnIndex("read")) == 1;
			byte[] avatar = c.getBlob(c.getColumnIndex("avatar"));
			// The row's _ID is used as a zero-based position: _ID 0 with msg_count 4 shows "1 /
			// 4".
			int pos = c.getInt(c.getColumnIndex(BaseColumns._ID)) + 1;
			long prev = c.getLong(c.getColumnIndex("prev_msg"));
			long next = c.getLong(c.getColumnIndex("next_msg"));
			boolean self = c.getInt(c.getColumnIndex("self")) == 1;
			// Overwrites the parameter with the id the provider actually returned, so the read
			// check at the end compares real message ids even when -1 was passed in.
			messageId = c.getLong(c.getColumnIndex("message_id"));
			
			// Getting a reference to RemoteViews of the Widget program.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews views = getRemoteViews();
			
			Intent activityIntent = new Intent(context, MessageListActivity.class);
		    activityIntent.putExtra("threadId", threadId);
		    activityIntent.putExtra("messageId", messageId);
			// Keyed on the message-area view so that each widget keeps its own open-conversation
			// intent.
			int pId = getPid(appWidgetId, config.messageAreaResId);
		    PendingIntent pi = PendingIntent.getActivity(context, pId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    views.setOnClickPendingIntent(config.messageAreaResId, pi);
		    
		    // Both text views get the same body later on. Only this visibility toggle shows
		    // whether the message was sent or received.
		    if (self) {
		    	views.setViewVisibility(config.conversationOutgoingTextResId, View.VISIBLE);
		    	views.setViewVisibility(config.conversationIncomingTextResId, View.GONE);
		    } else {
		    	views.setViewVisibility(config.conversationIncomingTextResId, View.VISIBLE);
		    	views.setViewVisibility(config.conversationOutgoingTextResId, View.GONE);
		    }
	 
            // Set the bold style to the text view
		    if ((body != null) && !read) {
	            SpannableStringBuilder ssb = new SpannableStringBuilder(body);
	            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, body.length(), 0);
	            body = ssb;
		    }
                    
		    views.setTextViewText(config.conversationContactResId, name);
		    views.setTextViewText(config.conversationTimeResId, time);
		    views.setTextViewText(config.conversationIncomingTextResId, body);
		    views.setTextViewText(config.conversationOutgoingTextResId, body);
	
		    String num = pos + " / " + count;
		    views.setTextViewText(config.numberMessagesResId, num);
	
		    if (avatar != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
				views.setImageViewBitmap(config.conversationAvatarResId, bitmap);
			} else {
				views.setImageViewResource(config.conversationAvatarResId, config.avatarResId);
			}
            
		    boolean showComposeButton = false;
		    // The number column may hold several comma-separated numbers. The compose button shows
		    // if any one of them passes I18n.isMsisdnAllowed, and stays hidden when the number is
		    // null.
		    if (number != null) {
			    String[] numbers = number.split(",");
			    for (String singleNumber : numbers) {
		    		if (I18n.isMsisdnAllowed(singleNumber)) {
		    			showComposeButton = true;
		    		}
			    }
		    }
		    
		    views.setViewVisibility(config.newMessageResId, showComposeButton ? View.VISIBLE : View.GONE);
		    
		    //prev
			PendingIntent prevIntent = getMessageNavButton(appWidgetId, config.prevMessageResId, threadId, prev);
		    views.setOnClickPendingIntent(config.prevMessageResId, prevIntent);
	    
		    //next
			PendingIntent navIntent = getMessageNavButton(appWidgetId, config.nextMessageResId, threadId, next);
		    views.setOnClickPendingIntent(config.nextMessageResId, navIntent);
	
		    //compose message
		    activityIntent = new Intent(context, ConversationWidget.class);
			activityIntent.setAction("com.zenmevia.android.sms.widget.COMPOSE_MESSAGE");
			activityIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", appWidgetId);
			activityIntent.putExtra("thread_id", threadId);
			activityIntent.putExtra("message_id", messageId);
			pId = getPid(appWidgetId, config.newMessageResId);
		    pi = PendingIntent.getBroadcast(context, pId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    views.setOnClickPendingIntent(config.newMessageResId, pi);
		    
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		// Closed outside the row check, so the cursor is released even when the query matched
		// nothing.
		c.close();

		// Marks the previous message read only on a user-driven change (not a refresh), only if it
		// was unread, and only if the selection really moved. Example: message 10 in thread 3 was
		// unread, and the user steps to 11. The ids differ and 11 > 0, so 10 is marked read. A
		// refresh with update=1 never marks.
		if (!update && unread && (prevMessage != messageId) && ((messageId > 0) || (prevThreadId != threadId))) {
			markMessageRead(prevThreadId, prevMessage);
		}
	}

	/**
	 * Queries the page "<widget>/page/<thread>" and gives each returned row the next button slot,
	 * starting at 0. The slots left after the rows, up to index 2, are blanked so that no avatars
	 * from an earlier page remain.
	 */
	private void updateButtons(int appWidgetId, long threadId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		Uri uri = Uri.withAppendedPath(ConversationsProvider.ConversationColumns.CONTENT_URI, appWidgetId + "/page/" + threadId);
		RemoteViews views = getRemoteViews();

		Cursor c = context.getContentResolver().query(uri, ConversationsProvider.ConversationColumns.PROJECTION, null, null, null);
		int i = 0;
		while (c.moveToNext()) {
			buildButton(appWidgetId, views, c, i);
			i++;
		}
		c.close();
		
		for (; i < 3; i++) {
			buildButton(appWidgetId, views, null, i);
		}
		
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * index picks the image, badge and container ids from the config arrays. Only the row in slot
	 * 0 sets the prev and next thread buttons, using its prev_thread and next_thread columns. With
	 * a null cursor the slot becomes transparent, its badge is hidden and its intent carries
	 * DUMMY_ACTION instead of SELECT_THREAD.
	 */
	private void buildButton(int appWidgetId, RemoteViews views, Cursor c, int index) {
		Intent intent = new Intent(context, ConversationWidget.class);
		intent.setAction("com.zenmevia.android.sms.widget.SELECT_THREAD");
		intent.putExtra("appWidgetId", appWidgetId);
		
		int imageResId = config.imageResIds[index];
		int unreadResId = config.unreadResIds[index];
		int layoutResId = config.imageLayoutResIds[index];
		
		// Blank slots also get a PendingIntent under the same request code, which replaces any
		// thread selection left over from an earlier render.
		int pId = getPid(appWidgetId, imageResId);

		if (c != null) {
			long threadId = c.getLong(c.getColumnIndex("thread_id"));
			String unread = c.getString(c.getColumnIndex("unread_messages"));
			byte[] avatar = c.getBlob(c.getColumnIndex("avatar"));

			long prevThread = c.getLong(c.getColumnIndex("prev_thread"));
			long nextThread = c.getLong(c.getColumnIndex("next_thread"));
			if (index == 0) {
				buildThreadNavButton(views, appWidgetId, config.prevThreadResId, prevThread);
				buildThreadNavButton(views, appWidgetId, config.nextThreadResId, nextThread);
			}
			
			intent.putExtra("thread_id", threadId);
			
			if (threadId >= 0) {
				if (avatar == null) {
					views.setImageViewResource(imageResId, config.avatarResId);
				} else {
					Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
					views.setImageViewBitmap(imageResId, bitmap);
				}
			} else {
				views.setImageViewResource(imageResId, config.avatarResId);
			}
	
			// An empty string hides the badge as well as null does, so a provider that returns ""
			// for no unread messages shows no count.
			if (unread != null && !"".equals(unread)) {
				views.setViewVisibility(unreadResId, View.VISIBLE);
				views.setTextViewText(unreadResId, String.valueOf(unread));
			} else {
				views.setViewVisibility(unreadResId, View.GONE);
			}
		}
		
		if (c == null) {
			views.setImageViewResource(imageResId, android.R.color.transparent);
			views.setViewVisibility(unreadResId, View.GONE);
			intent.setAction("com.zenmevia.android.sms.widget.DUMMY_ACTION");
		}
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(imageResId, pendingIntent);
		// The same intent is bound to the image and its surrounding layout, so a tap on either one
		// selects the thread.
		views.setOnClickPendingIntent(layoutResId, pendingIntent);
	}

	/**
	 * Shows the button only for a thread id greater than zero. Zero or a negative id hides it and
	 * turns its broadcast into DUMMY_ACTION, which is how createScroll hides both buttons by
	 * passing -1.
	 */
	private void buildThreadNavButton(RemoteViews views,
			int appWidgetId, int imageResId, long threadId) {

		Intent intent = new Intent(context, ConversationWidget.class);
		intent.setAction("com.zenmevia.android.sms.widget.SELECT_THREAD");
		intent.putExtra("appWidgetId", appWidgetId);
		intent.putExtra("thread_id", threadId);

		int pId = getPid(appWidgetId, imageResId);
		
		if (threadId > 0) {
			views.setViewVisibility(imageResId, View.VISIBLE);
		} else {
			views.setViewVisibility(imageResId, View.GONE);
			intent.setAction("com.zenmevia.android.sms.widget.DUMMY_ACTION");
		}

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(imageResId, pendingIntent);
	}

	/**
	 * Returns the selected thread's _ID for this widget, or -1 when the provider has no row.
	 */
	protected long getSelectedThreadId(int appWidgetId) {
		Uri uri = ContentUris.withAppendedId(ConversationsProvider.SelectedThreadColumns.CONTENT_URI, appWidgetId);
		Cursor c = context.getContentResolver().query(uri, ConversationsProvider.SelectedThreadColumns.PROJECTION, null, null, null);
		long ret = -1;
		
		if (c.moveToNext()) {
			ret = c.getLong(c.getColumnIndex(BaseColumns._ID));
		}		
		c.close();
		
		return ret;
	}
	
	/**
	 * The PendingIntent is built even for a negative id, only with DUMMY_ACTION, so the button's
	 * earlier SELECT_MESSAGE intent under the same request code is replaced.
	 */
	private PendingIntent getMessageNavButton(int appWidgetId, int button,
			long threadId, long messageId) {
		
		Intent	activityIntent = new Intent(context, ConversationWidget.class);
		activityIntent.setAction("com.zenmevia.android.sms.widget.SELECT_MESSAGE");
		activityIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", appWidgetId);
		activityIntent.putExtra("thread_id", threadId);
		activityIntent.putExtra("message_id", messageId);
		
		if (messageId < 0) {
			activityIntent.setAction("com.zenmevia.android.sms.widget.DUMMY_ACTION");
		}
		
		int pId = getPid(appWidgetId, button);
		PendingIntent	pendingIntent = PendingIntent.getBroadcast(context, pId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}
	
	/**
	 * Sends MessageManager a message object with only the read flag, thread and id set, then
	 * refreshes the notification so that unread counts match.
	 */
	protected void markMessageRead(long threadId, long messageId) {
		SmsMmsMessage message = new SmsMmsMessage();
		message.setRead(true);
		message.setThreadId(threadId);
		message.setId(messageId);
		MessageManager.setMessageRead(context, message);

		MessageNotification.updateNotification(context);
	}
	
	/**
	 * Runs only when the widget, thread and message ids are all non-negative. It marks an unread
	 * message read before opening the compose screen and passes every comma-separated number as a
	 * contact. FLAG_ACTIVITY_NEW_TASK is needed because the Context here may not be an Activity.
	 */
	protected void composeMessage(int appWidgetId, long threadId, long messageId) {
		if ((appWidgetId >= 0) && (threadId >= 0) && (messageId >= 0)) {
			Uri uri = ContentUris.withAppendedId(
				ContentUris.withAppendedId(
					ContentUris.withAppendedId(ConversationsProvider.MessageColumns.CONTENT_URI, appWidgetId), 
					threadId), 
				messageId);
			Cursor c = context.getContentResolver().query(uri, ConversationsProvider.MessageColumns.PROJECTION, null, null, null);
			
			if (c.moveToNext()) {
				String number = c.getString(c.getColumnIndex("number"));
				boolean read = c.getInt(c.getColumnIndex("read")) == 1;
				
				if (!read) {
					markMessageRead(threadId, messageId);
				}
				
				if (number != null) {
					ArrayList<String> contacts = new ArrayList<String>();
					for (String contact : number.split(",")) {
						contacts.add(contact);
					}
					
					Intent	intent = new Intent(context, WidgetQuickComposeMessageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putStringArrayListExtra("contacts", contacts);
					context.startActivity(intent);
				}
			}			
			c.close();
		}
	}
	
	private void createScroll(int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = getRemoteViews();
		
		// Passing -1 hides both thread navigation buttons before the broadcast below asks
		// ConversationWidget to build the scrolling view.
		buildThreadNavButton(views, appWidgetId, config.prevThreadResId, -1);
		buildThreadNavButton(views, appWidgetId, config.nextThreadResId, -1);
		
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
		Intent	intent = new Intent(context, ConversationWidget.class);
		intent.setAction("com.zenmevia.android.sms.widget.CREATE_SCROLL");
		intent.putExtra("appWidgetId", appWidgetId);
		context.sendBroadcast(intent);
	}	
	
	/**
	 * Returns every part of the widget to an empty state: blank button slots, empty texts, a
	 * transparent avatar, and message navigation turned to DUMMY_ACTION. The text views go back to
	 * the incoming view showing, as for a received message.
	 */
	private void clearWidget(int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = getRemoteViews();
		
		for (int i = 0; i < 3; i++) {
			buildButton(appWidgetId, views, null, i);
		}

		views.setTextViewText(config.conversationContactResId, "");
	    views.setTextViewText(config.conversationTimeResId, "");
	    views.setTextViewText(config.conversationIncomingTextResId, "");
	    views.setTextViewText(config.conversationOutgoingTextResId, "");

	    views.setTextViewText(config.numberMessagesResId, "");
    
	    views.setImageViewResource(config.conversationAvatarResId, android.R.color.transparent);
            
		//prev
		PendingIntent prevIntent = getMessageNavButton(appWidgetId, config.prevMessageResId, -1, -1);
	    views.setOnClickPendingIntent(config.prevMessageResId, prevIntent);
    
		//next
		PendingIntent navIntent = getMessageNavButton(appWidgetId, config.nextMessageResId, -1, -1);
	    views.setOnClickPendingIntent(config.nextMessageResId, navIntent);
	    
	    views.setViewVisibility(config.conversationIncomingTextResId, View.VISIBLE);
	    views.setViewVisibility(config.conversationOutgoingTextResId, View.GONE);
	    
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}	
}
