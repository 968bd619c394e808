/*
 * Drives a home-screen widget that shows one message at a time, with left, read and right buttons.
 * Every path ends in showMessage, which works under a lock. It reads the widget's theme,
 * unread-only flag and optional address filter, marks the last shown message read after a button
 * press, fetches the neighbouring message and rebuilds the whole view. Button presses come back as
 * switchMessage broadcasts whose extras record the message last shown. Received and unread
 * broadcasts refresh every instance, and a widget-updated broadcast refreshes one.
 */
package com.zenmevia.android.lib.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.WidgetComposeMessageActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.util.DateUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MessageViewUtil;

public class MessageWidget extends AppWidgetProvider
{
   private final Object lockObj = new Object();
   
   /**
    * Messages from today show only the time in the device format, and older ones use the given
    * pattern.
    */
   private static CharSequence formatDateToday(final long time, final String format)
   {
      if(DateUtil.isSameDay(time, System.currentTimeMillis()))
      {
         return DateFormat.getTimeFormat(App.getContext()).format(Long.valueOf(time));
      }
      else
      {
         return DateFormat.format(format, time);
      }
   }
   
   /**
    * Builds the broadcast for one navigation button. It carries the shown message's id, date and
    * MMS flag (type 1) so the next showMessage can move relative to that message. The request code
    * appWidgetId * 10 + button keeps a separate pending intent per widget and button. For example,
    * widget 5's right button (2) uses 52, so FLAG_UPDATE_CURRENT replaces only that button's
    * extras.
    */
   private PendingIntent getPendingIntent(SmsMmsMessage message, Context context, int appWidgetId, int button)
   {
      final Intent intent = new Intent(context, MessageWidget.class);
      intent.setAction("switchMessage");
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      intent.putExtra("button", button);
      intent.putExtra("lastId", message.getId());
      intent.putExtra("lastDate", message.getDate());
      intent.putExtra("lastWasMms", message.getType() == 1);
      return PendingIntent.getBroadcast(context, appWidgetId * 10 + button, intent, PendingIntent.FLAG_UPDATE_CURRENT);
   }
   
   private void setupWidget(Context context, RemoteViews views, int appWidgetId)
   {
      // create an intent to launch the Compose Widget Activity
      Intent widgetIntent = new Intent(context, WidgetComposeMessageActivity.class);
      widgetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      // The request code is the widget id, so each widget keeps its own compose pending intent.
      PendingIntent widgetPendingIntent = PendingIntent.getActivity(context, appWidgetId, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.compose, widgetPendingIntent);
      
      // Theme 1 swaps in the dark header, content, icons and text colours, and other values keep
      // the layout's light defaults.
      if(MessageWidgetPreferences.getTheme(appWidgetId) == 1)
      {
         views.setViewVisibility(R.id.headerLight, View.GONE);
         views.setViewVisibility(R.id.headerDark, View.VISIBLE);
         views.setViewVisibility(R.id.contentLight, View.GONE);
         views.setViewVisibility(R.id.contentDark, View.VISIBLE);
         views.setImageViewResource(R.id.logo, R.drawable.widget_logo_dark);
         views.setImageViewResource(R.id.compose, R.drawable.widget_new_message_dark);
         views.setImageViewResource(R.id.iconLeft, R.drawable.widget_arr_left_dark);
         views.setImageViewResource(R.id.iconRead, R.drawable.widget_read_dark);
         views.setImageViewResource(R.id.iconRight, R.drawable.widget_arr_right_dark);
         views.setImageViewResource(R.id.attachment, R.drawable.attachment_dark);
         Resources resources = context.getResources();
         views.setTextColor(R.id.unread, resources.getColor(R.color.widget_dark_header_unread_color));
         views.setTextColor(R.id.name, resources.getColor(R.color.widget_dark_name_color));
         views.setTextColor(R.id.message, resources.getColor(R.color.widget_dark_text_color));
         views.setTextColor(R.id.noMessages, resources.getColor(R.color.widget_dark_name_color));
      }
   }
   
   private void showMessage(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int unread, long lastId, long lastDate, boolean lastWasMms, int button)
   {
      // Calls on the same provider instance run one at a time under lockObj.
      synchronized(lockObj)
      {
         final boolean unreadOnly = MessageWidgetPreferences.getUnreadOnly(appWidgetId);
         final String address = MessageWidgetPreferences.getContent(appWidgetId);
         final long thread_id;
         // With an address filter set, lookups are limited to the thread resolved from the
         // normalized address. Without one, thread id -1 is passed.
         if(address != null)
         {
            thread_id = MessageManager.getThreadIdFromCanonicalAddresses(context, MessageUtil.getAddressesFromGroupMms(I18n.normalizeMsisdn(address, true)));
         }
         else
         {
            thread_id = -1;
         }
         
         // Button -1, used by the received, unread and widget-updated broadcasts and when the
         // button extra is missing, discards the previous position.
         if(button == -1)
         {
            lastId = 0;
            lastDate = 0;
         }
         
         final SmsMmsMessage message;
         final boolean showRead;
         // The last argument to getMessageForWidget picks the direction, matching the left (false)
         // and right (true) probes below. It is true for the right button, for button -1, and for
         // the read button when unread-only is on. For example, read with unread-only off uses
         // false, just like left.
         if((unreadOnly && (button == 1)) || (button == 2) || (button == -1))
         {
            showRead = true;
         }
         else
         {
            showRead = false;
         }
         
         final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.message_widget);
         setupWidget(context, widget, appWidgetId);
         
         // An unread value of -1 leaves the label as the fresh layout has it, 0 clears the label,
         // and any other count is shown as text.
         if(unread != -1)
         {
            widget.setTextViewText(R.id.unread, unread == 0 ? "" : String.valueOf(unread));
         }
         
         // A button press with a known previous message first marks that message read, if it is
         // not already, and refreshes the notification, so leaving a message marks it read.
         if(((button == 0) || (button == 1) || (button == 2)) && (lastId > 0))
         {
            // mark messages read
            SmsMmsMessage curMsg = MessageManager.getMessage(context, lastId, lastWasMms ? 1 : 0);
            if(curMsg != null)
            {
               if(!curMsg.getRead())
               {
                  curMsg.setRead(true);
                  MessageManager.setMessageRead(context, curMsg);
                  MessageNotification.updateNotification(context);
               }
            }
         }
         
         // Asks for the message next to the last one shown, within the thread filter and the
         // unread-only setting.
         message = MessageManager.getMessageForWidget(context, lastId, lastDate, lastWasMms, thread_id, unreadOnly, showRead);
         
         // fall back to the last shown message
         SmsMmsMessage tmpMessage = message;
         // A refresh has lastId 0, so when nothing is found the widget shows the empty state
         // instead of reloading a message.
         if(tmpMessage == null && lastId > 0)
         {
            tmpMessage = MessageManager.getMessage(context, lastId, lastWasMms ? 1 : 0);
         }
         
         if(tmpMessage == null)
         {
            // In the empty state the navigation and read controls are hidden and only the
            // no-messages text is shown.
            widget.setViewVisibility(R.id.read, View.INVISIBLE);
            widget.setViewVisibility(R.id.iconRead, View.INVISIBLE);
            widget.setViewVisibility(R.id.messageHeader, View.GONE);
            widget.setViewVisibility(R.id.message, View.GONE);
            widget.setViewVisibility(R.id.noMessages, View.VISIBLE);
            widget.setViewVisibility(R.id.left, View.INVISIBLE);
            widget.setViewVisibility(R.id.right, View.INVISIBLE);
            
            // A broadcast to this widget that it ignores gives the content area a click target that
            // opens nothing.
            Intent noMessagesIntent = new Intent(context, MessageWidget.class);
            noMessagesIntent.setAction("noMessages");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, noMessagesIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            widget.setOnClickPendingIntent(R.id.content, pendingIntent);
         }
         else
         {
            widget.setViewVisibility(R.id.messageHeader, View.VISIBLE);
            widget.setViewVisibility(R.id.message, View.VISIBLE);
            widget.setViewVisibility(R.id.noMessages, View.GONE);
            
            // The name stays empty when no contact is found, and a contact without a name shows
            // the unknown-contact string.
            Contact contact = App.getContactManager().getContact(tmpMessage.getAddress(), false);
            String name = "";
            if(contact != null)
            {
               name = contact.getName();
               if(name == null || "".equals(name))
               {
                  name = context.getString(R.string.conversation_list_unknown_contact);
               }
            }
            widget.setTextViewText(R.id.name, name);
            
            widget.setTextViewText(R.id.date, formatDateToday(tmpMessage.getDate(), context.getString(R.string.conversation_list_date_format)));
            
            // Buttons 0, 1 and 2 map to left, read and right, and each carries this message as the
            // new reference point.
            widget.setOnClickPendingIntent(R.id.left, getPendingIntent(tmpMessage, context, appWidgetId, 0));
            widget.setOnClickPendingIntent(R.id.read, getPendingIntent(tmpMessage, context, appWidgetId, 1));
            widget.setOnClickPendingIntent(R.id.right, getPendingIntent(tmpMessage, context, appWidgetId, 2));
            
            String messageText = tmpMessage.getBody();
            
            // Group chat bodies have numbers replaced by contact names before attachment links are
            // stripped.
            if(contact != null && App.getContactManager().isAddressGroupChat(contact.getNumber()) && messageText != null)
            {
               messageText = MessageViewUtil.replaceNumbersWithContacts(context, messageText, false);
            }
            
            boolean hasAttachment = false;
            if(messageText != null)
            {
               // An attachment is detected when stripping multimedia links changes the text, and
               // the stripped text is what gets shown.
               String tmp = MultimediaAttachment.removeMultimediaLinks(messageText);
               if(!TextUtils.equals(messageText, tmp))
               {
                  hasAttachment = true;
                  messageText = tmp;
               }
            }
            
            widget.setViewVisibility(R.id.attachment, hasAttachment ? View.VISIBLE : View.GONE);
            widget.setTextViewText(R.id.message, messageText);
            
            // The read controls show only while the message is unread.
            widget.setViewVisibility(R.id.read, tmpMessage.getRead() ? View.INVISIBLE : View.VISIBLE);
            widget.setViewVisibility(R.id.iconRead, tmpMessage.getRead() ? View.INVISIBLE : View.VISIBLE);
            
            // check left message
            boolean hasLeftMessage = MessageManager.getMessageForWidget(context, tmpMessage.getId(), tmpMessage.getDate(), tmpMessage.getType() == 1, thread_id, unreadOnly, false) != null;
            // check right button
            boolean hasRightMessage = MessageManager.getMessageForWidget(context, tmpMessage.getId(), tmpMessage.getDate(), tmpMessage.getType() == 1, thread_id, unreadOnly, true) != null;
            
            // The two probes above use this message as the reference and the same arguments a left
            // or right press would pass, so each arrow shows only when that lookup currently finds
            // a message.
            widget.setViewVisibility(R.id.left, hasLeftMessage ? View.VISIBLE : View.INVISIBLE);
            widget.setViewVisibility(R.id.right, hasRightMessage ? View.VISIBLE : View.INVISIBLE);
   
            // Tapping the content opens the message's thread through the notification content
            // intent, keyed by the widget id.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, MessageNotification.createContentIntent(context, tmpMessage.getThreadId(), true), PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.content, pendingIntent);
         }
         // The full view is rebuilt and pushed on every call, so no earlier setting survives an
         // update.
         appWidgetManager.updateAppWidget(appWidgetId, widget);
      }
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      
      final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MessageWidget.class));
      
      if("switchMessage".equals(action))
      {
         int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         // A missing button extra defaults to -1, which resets the position just as a refresh
         // does.
         showMessage(context, appWidgetManager, appWidgetId, -1, intent.getLongExtra("lastId", 0), intent.getLongExtra("lastDate", 0), intent.getBooleanExtra("lastWasMms", false), intent.getIntExtra("button", -1));
      }
      else if ("com.zenmevia.android.lib.MESSAGE_RECEIVED".equals(action) || "com.zenmevia.android.lib.MESSAGES_UNREAD".equals(action))
      {
         // Every instance is refreshed with the broadcast's unread count, which defaults to 0 and
         // so clears the label.
         int unreadCount = intent.getIntExtra("unread_count", 0);
         for(int appWidgetId : appWidgetIds)
         {
            showMessage(context, appWidgetManager, appWidgetId, unreadCount, 0, 0, false, -1);
         }
      }
      else if("com.zenmevia.android.lib.MESSAGE_WIDGET_UPDATED".equals(action))
      {
         int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         // Only a broadcast carrying a valid widget id refreshes that widget.
         if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
         {
            showMessage(context, appWidgetManager, appWidgetId, -1, 0, 0, false, -1);
         }
      }
      
      // After the custom handling, the base provider still dispatches the standard widget actions
      // such as update and delete.
      super.onReceive(context, intent);
   }
   
   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      // Perform this loop procedure for each App Widget that belongs to this provider
      for(int appWidgetId : appWidgetIds)
      {
         // Updates pass button 2 with no previous message, so showRead is true and nothing is
         // marked read, because lastId is 0.
         showMessage(context, appWidgetManager, appWidgetId, -1, 0, 0, false, 2);
      }
   }
}
