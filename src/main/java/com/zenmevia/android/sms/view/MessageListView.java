/*
 * Shows one conversation's SMS/MMS messages as a chat transcript, grouped under per-day date
 * headers, with text filtering, multi-select actions and an invite banner. setConversation
 * triggers reload, which loads messages on a worker thread and hands them through a handler to the
 * inner adapter on the view's own thread. The adapter keeps the full list in allMessages and a
 * flat display list of date headers and messages in data. New messages arrive through
 * addNewMessage and the same handler, while the contextual action listener reads checked flags
 * from allMessages to drive delete, lock, forward, resend and detail actions. onFinishInflate must
 * run before reload or any adapter-backed method, since it creates the adapter.
 */
package com.zenmevia.android.sms.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.activity.MessageListActivity;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.FriendsCache;
import com.zenmevia.android.sms.dialog.InviteFriendDialog;
import com.zenmevia.android.sms.dialog.MessageDetailDialog;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.Conversation;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.MessageNotification;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;
import com.zenmevia.android.sms.util.DateUtil;
import com.zenmevia.android.sms.util.EntryListener;
import com.zenmevia.android.sms.util.ics.IcsUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageListView extends ListView implements AdapterView.OnItemClickListener, Themeable
{
  private static final boolean NEWEST_MESSAGE_UP = false;
  
  /**
   * Source of the thread id and recipients; the reload worker dereferences it, so it must be set
   * before reload runs.
   */
  private Conversation conversation;
  /**
   * Passed to every message row on bind; any non-zero value also removes the list divider in
   * setConversationStyle.
   */
  private int conversationStyle;
  private boolean avatarsEnabled;
  
  /**
   * Id of the message to scroll to after the next load; any negative value means none, because
   * getSelectedMessagePosition then skips the search.
   */
  private long selectedMessage = -1;
  
  private ImeCloseEditText editor;
  
  /**
   * Recognizes flings for FlingDetector; it is consulted only while enableGestureDetector is true.
   */
  private GestureDetector detector;

  /**
   * Lock that serializes checkInviteView runs, so two background checks cannot interleave their
   * updates of enableGestureDetector and the invite contact.
   */
  private Object gestureSyncObject = new Object();
  /**
   * Written by the checkInviteView thread and read by onTouchEvent; true only when the
   * conversation has a single inviteable recipient.
   */
  private boolean enableGestureDetector = false;

  private View invite;
  private InviteClickListener inviteListener = null;
  
  /**
   * When set, every message row bound in getView is registered with it.
   */
  private MessageListActivity.AttachmentUpdateReceiver attachmentUpdateReceiver = null;
  
  /**
   * Kept so that rows inflated later in getView get the same theme that applyTheme gave the rows
   * already on screen.
   */
  private MysmsTheme theme;
  
  /**
   * Ids to mark as checked when the next message list is applied in setMessages; null or empty
   * leaves existing checked flags unchanged.
   */
  private long[] selectedIds = null;

  public MessageListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    // Stacking from the bottom anchors a short transcript to the bottom edge, and always-scroll
    // jumps to the newest row whenever the data changes.
    setStackFromBottom(true);
    setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
  }
  
  @Override
  public void onFinishInflate()
  {
    super.onFinishInflate();
    
    this.detector = new GestureDetector(new FlingDetector());
    
    // The adapter exists only from here on; getMessage, deleteMessage, reload and getSelectedIds
    // all rely on it.
    this.adapter = new MessageListAdapter();
    setAdapter(this.adapter);

    setOnItemClickListener(this);
    
    // The contextual multi-select menu is set up only when the action bar is in use; otherwise
    // listener stays null and setMessages skips the menu refresh.
    if (IcsUtil.useActionBar())
    {
      initActionBar();
    }
  }
  
  public void setAttachmentUpdateReceiver(MessageListActivity.AttachmentUpdateReceiver attachmentUpdateReceiver)
  {
    this.attachmentUpdateReceiver = attachmentUpdateReceiver;
  }
  
  /**
   * Must be called before checkInviteView or any touch handling that reaches the invite code,
   * since those dereference invite and inviteListener. The listener is created once and reused
   * when the view is replaced, so the contact it holds survives the swap.
   */
  public void setInviteView(View invite)
  {
    this.invite = invite;
    if (this.inviteListener == null)
    {
      this.inviteListener = new InviteClickListener();
    }
    this.invite.setOnClickListener(this.inviteListener);
  }

  public Conversation getConversation()
  {
    return this.conversation;
  }
  
  /**
   * Replacing the conversation immediately starts a reload for its thread.
   */
  public void setConversation(Conversation conversation)
  {
    this.conversation = conversation;
    
    reload();
  }
  
  public void setAvatarsEnabled(boolean avatarsEnabled)
  {
    this.avatarsEnabled = avatarsEnabled;
  }
  
  public void setConversationStyle(int conversationStyle)
  {
    if(this.conversationStyle != conversationStyle)
    {
      if(conversationStyle != 0)
      {
        setDivider(null);
      }
      
      this.conversationStyle = conversationStyle;
    }
  }
  
  /**
   * Stores the id first so the selection step of the reload can find it once messages are loaded.
   */
  public void reload(long selectedMessage)
  {
    setSelectedMessage(selectedMessage);
    reload();
  }
  
  /**
   * Only one load runs at a time: if the worker from a previous call is still alive, the call does
   * nothing, so a request made mid-load is dropped rather than queued.
   */
  public void reload()
  {
    if (IcsUtil.useActionBar())
    {
      // Re-enables the auto scrolling that deleteMessage or the contextual menu may have turned
      // off.
      setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }
    
    if(this.workerThread == null || !this.workerThread.isAlive())
    {
      if(getContext() instanceof Activity)
      {
        ((Activity)getContext()).setProgressBarIndeterminateVisibility(true);
      }
      
      // Starts the invite check on its own thread, in parallel with the message load.
      checkInviteView();
      
      this.workerThread = new Thread(new Runnable() {
        
        @Override
        public void run()
        {
          // The entry listener sees each loaded message and flags the conversation unread if any
          // is unread, which decides below whether the thread is marked read.
          final ArrayList<SmsMmsMessage> messages = MessageManager.getMessages(getContext(), conversation.getThreadId(), new EntryListener<SmsMmsMessage>() {
            
            @Override
            public void onEntry(SmsMmsMessage message)
            {
              if(!message.getRead())
              {
                conversation.setHasUnreadMessages(true);
              }
            }
          });
          
          // Adapter changes must happen on the handler's thread, so the loaded list is posted
          // there rather than applied from the worker.
          MessageListView.this.handler.post(new Runnable() {
            
            @Override
            public void run()
            {
              MessageListView.this.adapter.setMessages(messages);
              
              if(getContext() instanceof Activity)
              {
                ((Activity)getContext()).setProgressBarIndeterminateVisibility(false);
              }
              
              // The id search scans the whole display list, so it runs on another thread and only
              // the resulting setSelection is posted back; a result of -1 leaves the scroll
              // position to transcript mode.
              new Thread()
              {
                @Override
                public void run()
                {
                  final int pos = getSelectedMessagePosition();
                  if(pos >= 0)
                  {
                    MessageListView.this.handler.post(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        setSelection(pos);
                      }
                    });
                  }
                }
              }.start();
            }
          });
          
          // Marking read and refreshing the notification run on the worker after the post, so they
          // may finish before or after the list is shown.
          if(conversation.hasUnreadMessages())
          {
            MessageManager.setConversationRead(getContext(), conversation.getThreadId());
          }
          MessageNotification.updateNotification(getContext());
        }
      });
      
      this.workerThread.start();
    }
  }
  
  /**
   * Decides on a background thread whether the invite banner applies. The Handler is created on
   * the calling thread, so this must be called from a thread with a Looper, normally the UI
   * thread, and all view changes are posted back to it.
   */
  public void checkInviteView()
  {
    // check if we should display invite button
    final Handler handler = new Handler();
    
    new Thread()
    {
      @Override
      public void run()
      {
        synchronized (gestureSyncObject)
        {
          Contact contact = null;
          String number = null;
          boolean inviteable = true;
          
          // Only one-recipient conversations qualify; group conversations or a missing number
          // leave number null and so are not inviteable.
          if (conversation != null && conversation.getRecipients() != null && conversation.getRecipients().size() == 1)
          {
            contact = conversation.getRecipients().get(0);
  
            if (contact != null && contact.getNumber() != null)
            {
              number = I18n.normalizeMsisdn(contact.getNumber());
            }
          }
          
          // Not inviteable when the normalized number is invalid or FriendsCache already reports
          // the number as an available friend.
          if ((number == null) || !I18n.isMsisdnValid(number) || (FriendsCache.isFriendAvailable(number)))
          {
            inviteable = false;
          }
          
          // Enabling the gesture detector does not show the banner; it only lets an upward fling
          // at the bottom reveal it, with the header text set here beforehand.
          if (inviteable)
          {
            enableGestureDetector = true;
            inviteListener.setContact(contact);
            final Contact inviteContact = contact;
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                TextView header = (TextView)invite.findViewById(R.id.header);
                header.setText(getContext().getString(R.string.friends_invite_header, inviteContact.getName()));
              }
            });
          }
          else
          {
            enableGestureDetector = false;
            // Visibility is read off the UI thread here; hiding is posted only when the banner was
            // visible at that moment.
            if (invite.getVisibility() == View.VISIBLE)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  invite.setVisibility(View.GONE);
                }
              });
            }
          }
        }
      }
    }.start();
  }
  
  /**
   * Ignores null messages and messages from other threads. The add goes through MessageListHandler
   * so the adapter is changed on the handler's thread whatever thread calls this.
   */
  public void addNewMessage(SmsMmsMessage message)
  {
    if(conversation != null && message != null)
    {
      if(message.getThreadId() == conversation.getThreadId())
      {
        setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        this.handler.addNewMessageItem(message);
      }
    }
  }
  
  /**
   * Returns null for date header positions, so callers must check before using the result.
   */
  public SmsMmsMessage getMessage(int position)
  {
    if(this.adapter.getItemViewType(position) == MessageListAdapter.VIEW_TYPE_MESSAGE)
    {
      return (SmsMmsMessage)this.adapter.getItem(position);
    }
    return null;
  }
  
  /**
   * Auto scrolling is turned off first so that removing a row does not jump the list to the
   * bottom.
   */
  public void deleteMessage(int position)
  {
    setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    this.adapter.deleteMessage(position);
  }
  
  /**
   * Date rows are already disabled through isEnabled, and the type check keeps the cast to
   * MessageListItemView limited to message rows.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {
    if(this.adapter.getItemViewType(position) == MessageListAdapter.VIEW_TYPE_MESSAGE)
    {
      ((MessageListItemView)v).onClick(v);
    }
  }

  public void setSelectedMessage(long selectedMessage)
  {
    this.selectedMessage = selectedMessage;
  }
  
  /**
   * Linear scan of the display list comparing message ids; returns -1 when there is no adapter, no
   * selected id, or no match. Example: data [date, m7, date, m3] with selectedMessage 3 returns 3.
   */
  private int getSelectedMessagePosition()
  {
    int pos = -1;
    
    if(this.adapter != null)
    {
      if(this.selectedMessage >= 0)
      {
        for(int i=0; i<this.adapter.getCount(); i++)
        {
          Object obj = this.adapter.getItem(i);
          
          if(obj instanceof SmsMmsMessage)
          {
            SmsMmsMessage msg = (SmsMmsMessage)obj;
          
            if(msg.getId() == this.selectedMessage)
            {
              pos = i;
              break;
            }
          }
        }
      }
    }
    
    return pos;
  }
  
  /**
   * Runs the lock changes on a background thread behind an indeterminate, non-cancelable progress
   * dialog. Only messages whose lock state differs are changed and written through MessageManager;
   * the dialog is dismissed and rows refreshed through a Handler bound to the calling thread.
   */
  private void updateMessageLockState(final List<SmsMmsMessage> messages, final boolean locked)
  {
    final int text = locked ? R.string.progress_multiple_messages_lock_text : R.string.progress_multiple_messages_unlock_text;
    
    final Handler handler = new Handler();
    final ProgressDialog progress = ProgressDialog.show(getContext(), null, getContext().getString(text), true, false);
    
    new Thread()
    {
      @Override
      public void run()
      {
        for (final SmsMmsMessage msg : messages)
        {
          if (msg.isLocked() != locked)
          {
            msg.setLocked(locked);
            MessageManager.setMessageLocked(getContext(), msg);
          }
        }
        
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            progress.dismiss();
            adapter.notifyDataSetChanged();
          }
        });
      }
    }.start();
  }
  
  /**
   * Asks for confirmation first, and cancel does nothing. On yes, each message is deleted through
   * MessageManager on a background thread, then removed from the adapter on the calling thread so
   * that date headers left empty are dropped as well.
   */
  private void deleteMessages(final List<SmsMmsMessage> messages)
  {
    new AlertDialog.Builder(getContext())
      .setIcon(android.R.drawable.ic_dialog_info)
      .setTitle(R.string.dialog_delete_title)
      .setMessage(R.string.dialog_delete_multiple_messages_text)
      .setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
      
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          final ProgressDialog progress = ProgressDialog.show(getContext(), null, getContext().getString(R.string.progress_multiple_messages_delete_text), true, false);
          
          final Handler handler = new Handler();
          
          new Thread()
          {
            @Override
            public void run()
            {
              for(final SmsMmsMessage msg : messages)
              {
                MessageManager.deleteMessage(getContext(), msg);
              }
              
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  for(final SmsMmsMessage msg : messages)
                  {
                    // Removal goes by equality lookup rather than position, because positions
                    // shift as earlier items are removed.
                    adapter.deleteMessage(msg);
                  }
                  progress.dismiss();
                }
              });
            }
          }.start();
        }
      })
      .setNegativeButton(R.string.button_cancel_text, null).show();
  }
  
  /**
   * When the invite gesture is enabled and either the detector handled a fling or the banner is
   * showing, the event is consumed and the list receives a cancel copy instead, so it neither
   * scrolls nor clicks under the banner. Otherwise normal list handling applies.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean consume = false;
    if (this.enableGestureDetector && (this.detector.onTouchEvent(event) || invite.getVisibility() == View.VISIBLE))
    {
      consume = true;
      // disable any input by generating cancel event
      MotionEvent cancelEvent = MotionEvent.obtain(event);
      cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
      super.onTouchEvent(cancelEvent);
    }
    else
    {
      consume = super.onTouchEvent(event);
    }
    
    return consume;
  }
  
  private class FlingDetector extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
      // Only mainly vertical flings count; mainly horizontal ones fall through to false.
      if (Math.abs(velocityY) > Math.abs(velocityX))
      {
        // Negative velocityY is an upward finger motion; at the bottom of the list this reveals
        // the banner, and with the action bar in use always-scroll is restored so the last rows
        // stay in view.
        if (isOnBottom() && velocityY < 0)
        {
          if (IcsUtil.useActionBar())
          {
            setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
          }
          invite.setVisibility(View.VISIBLE);
          return true;
        }
        else if (invite.getVisibility() == View.VISIBLE)
        {
          if (velocityY > 0) invite.setVisibility(View.GONE);
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * An empty list counts as being at the bottom. Otherwise the last adapter item must be visible
   * and the last child's bottom edge must not lie past getBottom(); if the last item is off screen
   * the result is false.
   */
  private boolean isOnBottom()
  {
    boolean result = true;

    if (getCount() != 0)
    {
      final int lastVisiblePosition = getLastVisiblePosition();
      
      if (lastVisiblePosition == getCount() - 1)
      {
        final int childIndex = getChildCount() - 1;
        final View lastVisibleChild = getChildAt(childIndex);
        result = lastVisibleChild.getBottom() <= getBottom();
      }
      else
      {
        result = false;
      }
    }
    
    return result;
  }
  
  /**
   * Holds the contact chosen by checkInviteView; clicks do nothing until a contact is set, and a
   * click then opens the invite dialog and hides the banner.
   */
  private class InviteClickListener implements View.OnClickListener
  {
    private Contact contact;
    
    public void setContact(Contact contact)
    {
      this.contact = contact;
    }

    @Override
    public void onClick(View v)
    {
      if (this.contact != null)
      {
        new InviteFriendDialog(getContext(), this.contact).show();
  
        invite.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Flattens messages into data, a mixed list of Long day dates for header rows and SmsMmsMessage
   * rows, while allMessages keeps the unfiltered messages used for filtering, selection and menus.
   * getItemViewType decides each row's type from the class of its element.
   */
  private class MessageListAdapter extends BaseAdapter implements Filterable
  {
    private final static int VIEW_TYPE_DATE = 0;
    private final static int VIEW_TYPE_MESSAGE = 1;

    private MessageFilter filter = new MessageFilter();
    
    private ArrayList<SmsMmsMessage> allMessages = new ArrayList<SmsMmsMessage>();
    private ArrayList<Object> data = new ArrayList<Object>();
    
    public MessageListAdapter()
    {
    }

    /**
     * Finds the first display entry equal to the message and removes it through the positional
     * overload; a message not found is ignored.
     */
    public void deleteMessage(SmsMmsMessage message)
    {
      for (int i=0; i<this.data.size(); i++)
      {
        if (this.data.get(i).equals(message))
        {
          deleteMessage(i);
          break;
        }
      }
    }
    
    /**
     * Removes the message from both lists. With no active filter, a date header left with no
     * messages is removed too: the entry before the removed position must be a header, and the
     * removed row must have been the last entry or followed by another header. Example: [B, m3, A,
     * m2, m1], delete position 1 gives [B, A, m2, m1]; index 0 is a header and index 1 is header
     * A, so B is dropped, giving [A, m2, m1]. With an active filter, performFilter reruns it and
     * the filter result rebuilds data instead.
     */
    public void deleteMessage(int position)
    {
      SmsMmsMessage message = (SmsMmsMessage)this.data.remove(position);
      this.allMessages.remove(message);
      if (!performFilter(false))
      {
        if(getItemViewType(position - 1) == MessageListAdapter.VIEW_TYPE_DATE)
        {
          if(this.data.size() == position || getItemViewType(position) == MessageListAdapter.VIEW_TYPE_DATE)
          {
            this.data.remove(position - 1);
          }
        }
        notifyDataSetChanged();
      }
    }
    
    public void setMessages(ArrayList<SmsMmsMessage> messages)
    {
      setMessages(messages, false);
    }
        
    /**
     * Applies selectedIds as checked flags, then rebuilds data. filtered false means a fresh full
     * list: it replaces allMessages, and if a text filter is active the rebuild is left to the
     * filter, whose publishResults calls back with filtered true and so skips the replacement.
     */
    public void setMessages(ArrayList<SmsMmsMessage> messages, boolean filtered)
    {
      if (selectedIds != null && messages != null && selectedIds.length > 0)
      {
        for (SmsMmsMessage message : messages)
        {
          boolean checked = false;
          
          for (long id : selectedIds)
          {
            if (message.getId() == id)
            {
              checked = true;
              break;
            }
          }
          message.setChecked(checked);
        }
      }
        
      if (!filtered)
      {
        this.allMessages = messages;
      
        if (performFilter(false))
        {
          // filter is in progress
          return;
        }
      }
      
      this.data.clear();
      
      // Each message is inserted at index 1, after any new date header at index 0, so the display
      // list ends up in reverse input order and getItem(1) is always the previously inserted
      // message. Example: m1 (day A), m2 (day A), m3 (day B) gives [A, m1], then [A, m2, m1], then
      // [B, m3, A, m2, m1].
      for(SmsMmsMessage message : messages)
      {
        int count = getCount();
        if(count == 0 || !DateUtil.isSameDay(((SmsMmsMessage)getItem(1)).getDate(), message.getDate()))
        {
          this.data.add(0, message.getDate());
        }
        this.data.add(1, message);
      }
      
      notifyDataSetChanged();

      // Refreshes the contextual menu because the restored checked flags may change which actions
      // apply.
      if (listener != null)
      {
        listener.updateMenu();
      }
    }

    /**
     * Adds to the front of allMessages, which holds messages in reverse display order, and appends
     * to the end of data, adding a date header first when data is empty or the last entry is from
     * another day. With an active text filter, performFilter(true) clears the filter instead and
     * the direct append is skipped.
     */
    public void addNewMessage(SmsMmsMessage message)
    {
      this.allMessages.add(0, message);
      
      if (!performFilter(true))
      {
        int count = getCount();
        if(count == 0 || !DateUtil.isSameDay(((SmsMmsMessage)getItem(count - 1)).getDate(), message.getDate()))
        {
          this.data.add(message.getDate());
        }
        this.data.add(message);
                
        notifyDataSetChanged();
        MessageListView.this.setSelection(count - 1);
      }
    }

    @Override
    public int getCount()
    {
      return this.data.size();
    }

    @Override
    public Object getItem(int position)
    {
      return this.data.get(position);
    }

    /**
     * Positions serve as ids, so ids do not stay stable when rows are added or removed.
     */
    @Override
    public long getItemId(int position)
    {
      return position;
    }

    /**
     * Rows are recycled per view type; the theme is applied only when a row is first inflated, and
     * applyTheme covers the rows already on screen.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
      switch(getItemViewType(position))
      {
        case VIEW_TYPE_DATE:
          if(view == null)
          {
            view = LayoutInflater.from(getContext()).inflate(R.layout.message_list_group_date_view, parent, false);
            if(theme != null)
            {
              MessageListGroupDateView v = (MessageListGroupDateView)view;
              v.applyTheme(theme);
            }
          }
          MessageListGroupDateView viewDate = (MessageListGroupDateView)view;
          viewDate.setDate((Long)getItem(position));
          
          break;
          
        case VIEW_TYPE_MESSAGE:
          if(view == null)
          {
            view = LayoutInflater.from(getContext()).inflate(R.layout.message_list_item_view, parent, false);
            if(theme != null)
            {
              MessageListItemView v = (MessageListItemView)view;
              v.applyTheme(theme);
            }
          }
          SmsMmsMessage message = (SmsMmsMessage)getItem(position);
          MessageListItemView viewMessage = (MessageListItemView)view;
          viewMessage.setAvatarEnabled(avatarsEnabled);
          viewMessage.setConversationStyle(conversationStyle);
          viewMessage.setMessage(message);
          if(attachmentUpdateReceiver != null)
          {
            attachmentUpdateReceiver.addView(viewMessage);
          }
          
          break;
      }
      
      return view;
    }
    
    @Override
    public int getItemViewType(int position)
    {
      // Any entry that is not a message is treated as a date header, which getView then casts to
      // Long.
      return (getItem(position) instanceof SmsMmsMessage) ? MessageListAdapter.VIEW_TYPE_MESSAGE : MessageListAdapter.VIEW_TYPE_DATE;
    }
    
    @Override
    public int getViewTypeCount()
    {
      return 2;
    }
    
    @Override
    public boolean isEnabled(int position)
    {
      return getItemViewType(position) == MessageListAdapter.VIEW_TYPE_MESSAGE;
    }

    @Override
    public Filter getFilter()
    {
      return this.filter;
    }
    
    /**
     * Returns true when a text filter is active, which means the filter will republish data and
     * the caller must not rebuild it directly. reset true clears the filter text; false resubmits
     * the current text so the filter runs again over the updated allMessages.
     */
    private boolean performFilter(boolean reset)
    {
      boolean ret = false;
      
      if (isTextFilterEnabled())
      {
        if (reset)
        {
          MessageListView.this.clearTextFilter();
        }
        else
        {
          MessageListView.this.setFilterText(getTextFilter().toString());
        }
        ret = true;
      }
      
      return ret;
    }
    
    private class MessageFilter extends Filter
    {
      /**
       * Runs on the filter's worker thread. Null or empty text turns off text filtering and passes
       * every message; otherwise a message matches when its body, or its date formatted with the
       * group-date format, contains the lowercased, trimmed text. Example: the text " Hello"
       * matches a body of "hello there".
       */
      @Override
      protected FilterResults performFiltering(CharSequence cs)
      {
        String filter = null;
        
        if(cs != null && cs.length() > 0)
        {
          filter = cs.toString().toLowerCase().trim();
        }
        else
        {
          MessageListView.this.setTextFilterEnabled(false);
        }
        
        String dateFormat = MessageListView.this.getContext().getString(R.string.message_list_group_date_format);
        
        Filter.FilterResults results = new Filter.FilterResults();
        ArrayList<SmsMmsMessage> messages = new ArrayList<SmsMmsMessage>();
        
        synchronized(MessageListAdapter.this.allMessages)
        {
          for(SmsMmsMessage message : MessageListAdapter.this.allMessages)
          {
            if(filter == null)
            {
              messages.add(message);
              continue;
            }
            
            if(message.getBody() != null && message.getBody().toLowerCase().contains(filter))
            {
              messages.add(message);
              continue;
            }
            
            if(DateFormat.format(dateFormat, message.getDate()).toString().toLowerCase().contains(filter))
            {
              messages.add(message);
            }
          }
        }
        
        results.values = messages;
        results.count = messages.size();
        
        return results;
      }
      
      /**
       * Runs on the UI thread and rebuilds data from the matches without replacing allMessages.
       */
      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence cs, FilterResults fr)
      {
        MessageListAdapter.this.setMessages((ArrayList<SmsMmsMessage>)fr.values, true);
      }
    }
  }

  /**
   * Created with the view, so it handles messages on the looper of the thread that built the view;
   * adapter updates from other threads reach that thread through it.
   */
  private class MessageListHandler extends Handler
  {
    private final static int ADD_NEW_MESSAGE_ITEM = 2;
      
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case ADD_NEW_MESSAGE_ITEM:
          MessageListView.this.adapter.addNewMessage((SmsMmsMessage)msg.obj);
          break;
      }
    }
      
    public void addNewMessageItem(SmsMmsMessage item)
    {
      sendMessage(Message.obtain(this, ADD_NEW_MESSAGE_ITEM, item));
    }
  }
  
  /**
   * Stores the theme for later rows and re-themes the current ones; every child is cast to
   * Themeable, so all row views must implement it.
   */
  @Override
  public void applyTheme(MysmsTheme theme)
  {
    this.theme = theme;
    
    for(int i=0; i<getChildCount(); i++)
    {
      Themeable t = (Themeable)getChildAt(i);
      
      t.applyTheme(theme);
    }
  }
  
  private IcsUtil.ContextualActionListener listener = null;
  /**
   * Sets up the multi-select contextual menu. Checked state lives on the SmsMmsMessage objects
   * themselves, so it survives data rebuilds and is read back from allMessages.
   */
  private void initActionBar()
  {
    this.listener = new IcsUtil.ContextualActionListener()
    {
      @Override
      public void onCreate()
      {
        // Auto scrolling is disabled while selecting so that data changes do not move the rows
        // being checked.
        setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        
        Menu mMenu = getMenu();
        
        MysmsTheme.setMenuIcon(mMenu, R.id.deleteMessage, theme, R.drawable.ab_content_discard);
        MysmsTheme.setMenuIcon(mMenu, R.id.forwardMessage, theme, R.drawable.ab_forward);
      }
      
      // Clears checked flags only on messages in the current display list.
      @Override
      public void onDestroy()
      {
        // clear checked state on objects
        for (int i = 0; i < adapter.getCount(); i++)
        {
          Object obj = adapter.getItem(i);
          
          if (obj != null && obj instanceof SmsMmsMessage)
          {
            ((SmsMmsMessage) obj).setChecked(false);
          }
        }
      }
      
      @Override
      public void onItemCheckedStateChanged(int position, long id, boolean checked)
      {
        Object obj = adapter.getItem(position);
        
        if (obj instanceof SmsMmsMessage)
        {
          SmsMmsMessage msg = (SmsMmsMessage) obj;
          
          if (msg != null)
          {
            msg.setChecked(checked);
            
            // Converts the adapter position to a child index; rows scrolled off screen give null
            // here and show their state when they are next bound.
            View v = getChildAt(position - getFirstVisiblePosition());
            
            if (v != null && v instanceof MessageListItemView)
            {
              ((MessageListItemView)v).updateCheckedState();
            }
          }
          
          updateMenu();
        }
      }
      
      // Counts checked messages across allMessages. Single-message actions hide once more than one
      // is checked; lock shows if any checked message is unlocked, and unlock if any is locked.
      // Example: two checked, one of them locked, hides forward, resend and details, and shows
      // both lock and unlock.
      @Override
      public void updateMenu()
      {
        Menu menu = getMenu();
        
        if (menu != null)
        {
          int count = 0;
          boolean containsLocked = false;
          boolean containsPlain = false;
          boolean multiple = false;
          
          for (SmsMmsMessage msg : adapter.allMessages)
          {
            if (msg.isChecked())
            {
              if (msg.isLocked())
              {
                containsLocked = true;
              }
              else
              {
                containsPlain = true;
              }
              count++;
            }
            if(count > 1)
            {
              multiple = true;
            }
          }
          
          MenuItem forwardItem = menu.findItem(R.id.forwardMessage);
          MenuItem resendItem = menu.findItem(R.id.resendMessage);
          MenuItem detailsItem = menu.findItem(R.id.showDetails);
          MenuItem lockItem = menu.findItem(R.id.lockMessage);
          MenuItem unlockItem = menu.findItem(R.id.unlockMessage);
          
          if (forwardItem != null)
          {
            forwardItem.setVisible(!multiple);
          }
          
          if (resendItem != null)
          {
            resendItem.setVisible(!multiple);
          }

          if (detailsItem != null)
          {
            detailsItem.setVisible(!multiple);
          }

          if (lockItem != null)
          {
            lockItem.setVisible(containsPlain);
          }

          if (unlockItem != null)
          {
            unlockItem.setVisible(containsLocked);
          }
        }
      }
      
      @Override
      public void onActionItemClicked(MenuItem item)
      {
        // Gathers checked messages in allMessages order; the single-message actions below use the
        // first of them.
        List<SmsMmsMessage> handleMsgs = new ArrayList<SmsMmsMessage>();
        
        for (SmsMmsMessage msg : adapter.allMessages)
        {
          if (msg.isChecked())
          {
            handleMsgs.add(msg);
          }
        }
        
        switch (item.getItemId())
        {
          case R.id.deleteMessage:
          {
            deleteMessages(handleMsgs);
            break;
          }
          
          case R.id.forwardMessage:
          case R.id.resendMessage:
          case R.id.showDetails:
          {
            if (handleMsgs.size() > 0)
            {
              SmsMmsMessage message = handleMsgs.get(0);
              
              if (item.getItemId() == R.id.showDetails)
              {
                new MessageDetailDialog(getContext(), message).show();
              }
              else if (item.getItemId() == R.id.resendMessage)
              {
                // Resend only fills the editor with the body, and only when an editor is set and
                // the body is non-empty; nothing is sent here.
                if (editor != null && message != null && !TextUtils.isEmpty(message.getBody()))
                {
                  editor.setText(message.getBody());
                }
              }
              else
              {
                // Forward opens the compose screen, passing null and the message body to
                // App.getIntentComposeMessage.
                getContext().startActivity(App.getIntentComposeMessage(getContext(), null, message.getBody()));
              }
            }
            break;
          }
          
          case R.id.lockMessage:
          case R.id.unlockMessage:
          {
            updateMessageLockState(handleMsgs, (item.getItemId() == R.id.lockMessage));
            break;
          }
        }
      }
    };
    
    IcsUtil.getInstance(getContext()).createContextualMenu(this, R.menu.message_list_activity_context, this.listener);
  }
  
  public void setEditor(ImeCloseEditText editor)
  {
    this.editor = editor;
  }
  
  /**
   * Read by the next setMessages to restore checked flags.
   */
  public void setSelectedIds(long[] selectedIds)
  {
    this.selectedIds = selectedIds;
  }
  
  /**
   * Collects the ids of checked messages from allMessages in list order; returns an empty array,
   * never null, when none are checked or there is no adapter.
   */
  public long[] getSelectedIds()
  {
    long[] ret;
    
    List<Long> ids = new ArrayList<Long>();
    if (this.adapter != null && this.adapter.allMessages != null)
    {
      for (SmsMmsMessage msg : this.adapter.allMessages)
      {
        if (msg.isChecked())
        {
          ids.add(Long.valueOf(msg.getId()));
        }
      }
    }
    
    ret = new long[ids.size()];
    for (int i=0; i<ids.size(); i++)
    {
      ret[i] = ids.get(i).longValue();
    }
    
    return ret;
  }
  
  /**
   * Created in onFinishInflate; null before that.
   */
  private MessageListAdapter adapter;
  private MessageListHandler handler = new MessageListHandler();
  /**
   * Load thread of the last reload; while it is alive, new reloads are skipped.
   */
  private Thread workerThread;
}
