package com.zenmevia.android.lib.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.view.MessageListItemView;
import com.zenmevia.android.lib.view.NotifyPopupListView;
import com.zenmevia.android.lib.view.TypingView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class NotifyPopupFragment extends Fragment {

   private static final String BUNDLE_ARGUMENT_THREAD_ID = "threadId";
   private static final String BUNDLE_ARGUMENT_ADDRESS = "address";
   private static final String BUNDLE_ARGUMENT_UNREAD = "unread";

   public boolean init = true;
   private View view;
   private TypingView avatarTyping;
   private ImageView avatarImageView;
   private NotifyPopupListView messageListView;
   private TextView nameTextView;
   private TextView numberTextView;
   private MysmsTheme theme;
   private AttachmentUpdateReceiver attachmentUpdateReceiver;
   private TextView unreadCount;
   private long threadId;
   private String address;
   private int unread = 0;
   private View contactInfo;
   private ArrayList<SmsMmsMessage> latestMessages;

   public static NotifyPopupFragment newInstance(long threadId, String address,
         int unread) {
      NotifyPopupFragment fragment = new NotifyPopupFragment();

      Bundle bundle = new Bundle();
      bundle.putLong(BUNDLE_ARGUMENT_THREAD_ID, threadId);
      bundle.putString(BUNDLE_ARGUMENT_ADDRESS, address);
      bundle.putInt(BUNDLE_ARGUMENT_UNREAD, unread);

      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle args = getArguments();
      if (args != null) {
         threadId = args.getLong(BUNDLE_ARGUMENT_THREAD_ID);
         address = args.getString(BUNDLE_ARGUMENT_ADDRESS);
         unread = args.getInt(BUNDLE_ARGUMENT_UNREAD);
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // InitPullToRefresh
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
            && App.getAccountPreferences().isSwipeToDelete()) {
         ((NotifyPopupActivity) getActivity())
               .attachMessageListToPullToRefresh(messageListView);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {

      view = inflater.inflate(R.layout.notify_popup_fragment, container, false);

      avatarTyping = (TypingView) view.findViewById(R.id.avatarTyping);
      avatarImageView = (ImageView) view.findViewById(R.id.avatarImage);
      messageListView = (NotifyPopupListView) view
            .findViewById(R.id.messageList);
      nameTextView = (TextView) view.findViewById(R.id.name);
      numberTextView = (TextView) view.findViewById(R.id.number);
      unreadCount = (TextView) view.findViewById(R.id.unreadCount);

      contactInfo = view.findViewById(R.id.contactInfo);
      contactInfo.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            if (NotifyPopupFragment.this.getActivity() instanceof NotifyPopupActivity) {
               ((NotifyPopupActivity) NotifyPopupFragment.this.getActivity())
                     .showMessageList(threadId, true, false, false, false);
            }
         }
      });

      // The receiver is registered with the activity on every view creation but unregistered only
      // in onDestroy. It is shared with the list view so that item views can add themselves
      // through addView.
      IntentFilter filter = new IntentFilter(
            "com.zenmevia.android.lib.INTENT_ATTACHMENT_UPDATED");
      attachmentUpdateReceiver = new AttachmentUpdateReceiver(messageListView);
      getActivity().registerReceiver(attachmentUpdateReceiver, filter);
      messageListView.setAttachmentUpdateReceiver(attachmentUpdateReceiver);

      // Messages already loaded are kept when the view is recreated, so additions and removals
      // made through addMessage and removeMessage survive. A null result from MessageManager falls
      // back to an empty list, so later add and remove calls never see null.
      if (latestMessages == null) {
         latestMessages = (ArrayList<SmsMmsMessage>) MessageManager
               .getMessages(getActivity(), threadId, 20);
      }
      if (latestMessages == null) {
         latestMessages = new ArrayList<SmsMmsMessage>();
      }
      messageListView.reload(latestMessages);
      messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view,
               int position, long id) {
            if (view instanceof MessageListItemView) {
               long messageId = ((MessageListItemView) view).getMessage()
                     .getId();
               // Only messages with a positive id open the full message list. Returning false
               // leaves the long click unconsumed, so other handlers still see it.
               if (messageId > 0) {
                  startActivity(App
                        .getIntentMessageList(App.getContext(),
                              MessageManager.getConversation(App.getContext(), threadId, false), null));
               }
            }
            return false;
         }
      });
      updateUnreadCount();

      Contact contact = App.getContactManager().getContact(address, true);
      String name = contact.getName();
      String number = contact.getNumber();
      nameTextView.setText(name);
      // Group-chat addresses hide the number line, since the name alone is shown.
      if (App.getContactManager().isAddressGroupChat(number)) {
         numberTextView.setVisibility(View.GONE);
      } else {
         numberTextView.setText(number);
      }
      theme = App.getThemeManager().getTheme(R.style.Mysms);

      applyTheme(theme);

      avatarTyping.setMsisdn(number);

      // Without a contact avatar, the theme's header icon is used, falling back to the white app
      // icon.
      if (contact.getAvatar() != null) {
         avatarImageView.setImageBitmap(contact.getAvatar());
      } else {
         MysmsTheme.setImage(avatarImageView, theme, R.attr.headerIcon,
               R.drawable.app_icon_white);
      }
      return view;

   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The receiver is null when no view was ever created, and then there is nothing to
      // unregister.
      if (attachmentUpdateReceiver != null) {
         getActivity().unregisterReceiver(attachmentUpdateReceiver);
      }
   }

   public long getThreadId() {
      return threadId;
   }

   public String getAddress() {
      return address;
   }

   public int getUnread() {
      return unread;
   }

   public void setUnread(int unread) {
      this.unread = unread;
      updateUnreadCount();
   }

   /**
    * Calls before the view exists are ignored entirely, so neither the message list nor the unread
    * count changes.
    */
   public void addMessage(SmsMmsMessage message) {

      if (messageListView != null) {
         latestMessages.add(message);
         messageListView.addNewMessage(message);
         unread++;
         updateUnreadCount();
      }
   }

   public void removeMessage(int id) {

      if (messageListView != null) {

         // This drops the last cached message, not the one with the given id, so the cache and the
         // list view can diverge. The unread count never goes below zero.
         if (latestMessages.size() > 0) {
            latestMessages.remove(latestMessages.size() - 1);
         }
         messageListView.deletesMessage(id);
         if (unread > 0) {
            unread--;
            updateUnreadCount();
         }
      }
   }

   /**
    * A count of zero or less hides the badge; unreadCount is null before onCreateView has run.
    */
   private void updateUnreadCount() {

      if (unreadCount != null) {
         if (unread > 0) {
            unreadCount.setVisibility(View.VISIBLE);
            unreadCount.setText(String.valueOf(unread));
         } else {
            unreadCount.setVisibility(View.GONE);
         }
      }
   }

   public NotifyPopupListView getMessageListView() {
      return messageListView;
   }

   private void applyTheme(MysmsTheme theme) {
      if (theme != null) {
         messageListView.applyTheme(theme);
         theme.applyStyle(contactInfo, R.attr.headerBarStyle,
               R.styleable.headerBar);
         theme.applyStyle(view.findViewById(R.id.titleLayout),
               R.attr.actionBarLayoutStyle, R.styleable.actionBarLayout);
         theme.applyStyle(numberTextView, R.attr.actionBarSubTitleStyle,
               R.styleable.actionBarTitle);
         theme.applyStyle(nameTextView, R.attr.actionBarTitleStyle,
               R.styleable.actionBarTitle);
         theme.applyStyle(view.findViewById(R.id.unreadCount),
               R.attr.notifyPopupItemUnreadStyle,
               R.styleable.conversationListItemUnread);
      }
   }

   /**
    * Item views register themselves here. On each attachment broadcast every registered view is
    * told the attachment key, then the adapter is refreshed so rows redraw.
    */
   public static class AttachmentUpdateReceiver extends BroadcastReceiver {

      private ListView listView;
      private List<MessageListItemView> views = new ArrayList<MessageListItemView>();

      public AttachmentUpdateReceiver(ListView listView) {
         this.listView = listView;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent.getAction().equals(
               "com.zenmevia.android.lib.INTENT_ATTACHMENT_UPDATED")) {
            String attachmentKey = intent
                  .getStringExtra("attachmentKey");
            for (MessageListItemView v : views) {
               v.updateAttachments(attachmentKey);
            }
            if (listView.getAdapter() instanceof BaseAdapter) {
               ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
         }
      }

      /**
       * Duplicates are skipped so a view is not updated twice for one broadcast. Views are never
       * removed, so the list only grows.
       */
      public void addView(MessageListItemView v) {
         if (!views.contains(v)) {
            views.add(v);
         }
      }
   }
}
