package com.zenmevia.android.lib.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.WidgetComposeMessageActivity;
import com.zenmevia.android.lib.messaging.MessageNotification;

@SuppressLint("NewApi")
public class ConversationWidget extends AppWidgetProvider
{
   private final Object lockObj = new Object();
   
   /**
    * Builds the shared chrome of one widget: the compose button and, for theme 1, the dark header,
    * content and icons.
    */
   private void setupWidget(Context context, RemoteViews views, int appWidgetId)
   {
      // create an intent to launch the Compose Widget Activity
      Intent widgetIntent = new Intent(context, WidgetComposeMessageActivity.class);
      widgetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      // The widget id is the request code so each widget gets its own PendingIntent instead of
      // overwriting another's.
      PendingIntent widgetPendingIntent = PendingIntent.getActivity(context, appWidgetId, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.compose, widgetPendingIntent);
      
      // Theme 1 is dark; any other value, including an unreadable preference that yields 0, keeps
      // the light layout.
      if(ConversationWidgetPreferences.getTheme(appWidgetId) == 1)
      {
         views.setViewVisibility(R.id.headerLight, View.GONE);
         views.setViewVisibility(R.id.headerDark, View.VISIBLE);
         views.setViewVisibility(R.id.contentLight, View.GONE);
         views.setViewVisibility(R.id.contentDark, View.VISIBLE);
         views.setImageViewResource(R.id.logo, R.drawable.widget_logo_dark);
         views.setImageViewResource(R.id.compose, R.drawable.widget_new_message_dark);
         Resources resources = context.getResources();
         views.setTextColor(R.id.unread, resources.getColor(R.color.widget_dark_header_unread_color));
      }
   }
   
   private void updateConversations(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int unread)
   {
      // Rebuilds are serialised on this instance's lock so concurrent updates for one provider
      // object do not interleave.
      synchronized(lockObj)
      {
         RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.conversation_widget);
         setupWidget(context, views, appWidgetId);
         
         // -1 means the unread count is unknown and the header text is left as the layout default;
         // 0 clears it.
         if(unread != -1)
         {
            views.setTextViewText(R.id.unread, unread == 0 ? "" : String.valueOf(unread));
         }
         
         // set adapter
         Intent intent = new Intent(context, ConversationWidgetService.class);
         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
         // Without distinct data, intents for different widgets compare equal and the system would
         // reuse one adapter for all of them.
         intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))); // makes the intent data unique per widget
         views.setRemoteAdapter(R.id.conversations, intent);
         
         Intent clickIntent = MessageNotification.createContentIntent(context, 1, true);
         // The template must not carry a thread id; each row supplies its own through its fill-in
         // intent.
         clickIntent.removeExtra("threadId");
         PendingIntent clickPIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         views.setPendingIntentTemplate(R.id.conversations, clickPIntent);
         
         // Tells the list to reload via the factory's onDataSetChanged before the new views are
         // pushed.
         appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.conversations);
         appWidgetManager.updateAppWidget(appWidgetId, views);
      }
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      
      final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ConversationWidget.class));
      
      // Message broadcasts carry a fresh unread count for the header; list updates and
      // configuration changes pass -1 so it is left alone.
      if ("com.zenmevia.android.lib.MESSAGE_RECEIVED".equals(action) || "com.zenmevia.android.lib.MESSAGES_UNREAD".equals(action))
      {
         int unreadCount = intent.getIntExtra("unread_count", 0);
         for(int i = 0, l = appWidgetIds.length; i < l; i++)
         {
            updateConversations(context, appWidgetManager, appWidgetIds[i], unreadCount);
         }
      }
      else if("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE".equals(action))
      {
         for(int i = 0, l = appWidgetIds.length; i < l; i++)
         {
            updateConversations(context, appWidgetManager, appWidgetIds[i], -1);
         }
      }
      else if("com.zenmevia.android.lib.CONVERSATION_WIDGET_UPDATED".equals(action))
      {
         int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
         {
            updateConversations(context, appWidgetManager, appWidgetId, -1);
         }
      }
      
      // The base class still dispatches the standard widget actions such as update and delete.
      super.onReceive(context, intent);
   }
   
   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      // Perform this loop procedure for each App Widget that belongs to this provider
      for (int i = 0, l = appWidgetIds.length; i < l; i++)
      {
         updateConversations(context, appWidgetManager, appWidgetIds[i], -1);
      }
   }
}
