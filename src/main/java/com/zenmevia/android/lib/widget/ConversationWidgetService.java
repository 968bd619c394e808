/*
 * Supplies the rows of a scrolling conversation widget. The service gives each widget a factory
 * that reads the widget's theme once, at construction. In onDataSetChanged the factory refills its
 * conversation list, fetching a fresh unread count for conversations that have unread messages. It
 * then builds one RemoteViews row per position, with recipients, snippet, unread badge, attachment
 * icon, date and a fill-in intent carrying the thread id. Only onDataSetChanged changes the list,
 * and the other methods only read it.
 */
package com.zenmevia.android.lib.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactList;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.util.DateUtil;
import com.zenmevia.android.lib.util.MessageViewUtil;

import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class ConversationWidgetService extends RemoteViewsService
{
   /**
    * Messages from today show only the time, in the device's time format, and older ones are
    * formatted with the given date pattern.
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
   
   @Override
   public RemoteViewsFactory onGetViewFactory(Intent intent)
   {
      return new ConversationRemoteViewsFactory(getApplicationContext(), intent);
   }
   
   class ConversationRemoteViewsFactory implements RemoteViewsFactory
   {
      private List<Conversation> conversations = new ArrayList<Conversation>();
      
      private Context context;
      private boolean useDarkTheme = false;
      
      public ConversationRemoteViewsFactory(Context context, Intent intent)
      {
         this.context = context;
         // A missing widget id defaults to 0. Theme value 1 selects the dark colours, and any
         // other value keeps the light layout.
         if(ConversationWidgetPreferences.getTheme(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)) == 1)
         {
            useDarkTheme = true;
         }
      }
      
      @Override
      public int getCount()
      {
         return conversations.size();
      }
      
      @Override
      public long getItemId(int position)
      {
         try
         {
            // Thread ids serve as the stable ids. An out-of-range position or any other failure
            // yields 0.
            return conversations.get(position).getThreadId();
         }
         catch(Exception e)
         {
            return 0;
         }
      }
      
      @Override
      public RemoteViews getLoadingView()
      {
         // Returning null lets the host show its default loading view.
         return null;
      }
      
      @Override
      public RemoteViews getViewAt(int position)
      {
         RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.conversation_widget_item);
         
         // Dark styling is applied before the range check, so even an out-of-range position
         // returns a styled row.
         if(useDarkTheme)
         {
            Resources resources = context.getResources();
            item.setTextColor(R.id.name, resources.getColor(R.color.widget_dark_name_color));
            item.setTextColor(R.id.message, resources.getColor(R.color.widget_dark_text_color));
            item.setImageViewResource(R.id.attachment, R.drawable.attachment_dark);
            
            item.setViewVisibility(R.id.dividerLight, View.GONE);
            item.setViewVisibility(R.id.dividerDark, View.VISIBLE);
         }
         
         // A position past the end of the list gets an empty row instead of an exception.
         if(position < getCount())
         {
            Conversation conversation = conversations.get(position); 
            
            ContactList recipients = conversation.getRecipients();
            Contact contact = null;
            if(recipients != null && recipients.size() > 0) {
               CharSequence rs = null;
               // The contact is kept only for single-recipient conversations and later decides
               // whether group-chat number substitution applies.
               contact = recipients.size() == 1 ? recipients.get(0) : null;
               for(Contact recipient : conversation.getRecipients()) {
                  // Joins the names with commas: for recipients A and B, rs goes from null to "A"
                  // to "A, B".
                  rs = (rs == null ? "" : (rs + ", ")) + recipient.getName();
               }
               
               // highlight unread messages
               if(conversation.hasUnreadMessages() && rs != null) {
                  final SpannableStringBuilder recipientsWithSpanBuilder = new SpannableStringBuilder(rs);
                  recipientsWithSpanBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, recipientsWithSpanBuilder.length(), 0);
                  rs = recipientsWithSpanBuilder;
               }
   
               item.setTextViewText(R.id.name, rs);
            }
            
            String snippet = conversation.getSnippet();
            
            // The snippet has numbers replaced with contact names only when the single recipient's
            // number is a group chat address.
            if(contact != null && App.getContactManager().isAddressGroupChat(contact.getNumber()) && snippet != null)
            {
               snippet = MessageViewUtil.replaceNumbersWithContacts(context, snippet, false);
            }
            
            // highlight unread messages
            if(conversation.hasUnreadMessages() && snippet != null) {
               final SpannableStringBuilder snippetWithSpanBuilder = new SpannableStringBuilder(snippet);
               snippetWithSpanBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, snippetWithSpanBuilder.length(), 0);
               item.setTextViewText(R.id.message, snippetWithSpanBuilder);
            } else {
               // just plain text (snippet)
               item.setTextViewText(R.id.message, snippet);
            }
            
            // The unread badge view differs by theme, so only the matching badge is shown and
            // filled.
            int unreadIconId = useDarkTheme ? R.id.unreadDark : R.id.unreadLight;
            item.setViewVisibility(R.id.attachment, conversation.hasSnippetAttachment() ? View.VISIBLE : View.GONE);
            item.setViewVisibility(unreadIconId, conversation.hasUnreadMessages() ? View.VISIBLE : View.GONE);
            item.setTextViewText(unreadIconId, String.valueOf(conversation.getUnreadMessageCount()));
            item.setTextViewText(R.id.date, formatDateToday(conversation.getDate(), context.getString(R.string.conversation_list_date_format)));
   
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("threadId", conversation.getThreadId());
            // The host merges this thread id into the list's click template, so tapping a row
            // identifies its conversation.
            item.setOnClickFillInIntent(R.id.conversation_widget_item, fillInIntent);
         }
   
         return item;
      }
      
      @Override
      public int getViewTypeCount()
      {
         // Every row uses the same layout, so one view type is enough.
         return 1;
      }
      
      @Override
      public boolean hasStableIds()
      {
         return true;
      }
      
      @Override
      public void onCreate()
      {
      }
      
      @Override
      public void onDataSetChanged()
      {
         conversations.clear();
         // Rebuilds the list from the message store. Unread counts are fetched per thread only for
         // conversations flagged unread, so the others keep the count they came with.
         for(Conversation conversation : MessageManager.getConversationList(context, true)) {
            if(conversation.hasUnreadMessages()) {
               conversation.setUnreadMessageCount(MessageManager.getUnreadMessagesCount(context, conversation.getThreadId()));
            }
            conversations.add(conversation);
         }
      }
      
      @Override
      public void onDestroy()
      {
      }
   }
}
