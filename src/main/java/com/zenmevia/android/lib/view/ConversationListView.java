package com.zenmevia.android.lib.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.google.android.material.snackbar.Snackbar;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactList;
import com.zenmevia.android.lib.dialog.AutoDeleteWarningDialog;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MessageViewUtil;
import com.zenmevia.android.lib.util.RingtonePreferences;
import com.zenmevia.android.lib.util.ics.IcsUtil;
import com.zenmevia.android.theme.view.BottomSheet;
import com.zenmevia.api.domain.group.GroupGetUsersResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * List of conversations loaded off the UI thread, with optional swipe-to-delete, undo, contextual
 * multi-select and text filtering; adapter data is only replaced on the UI thread through handler.
 */
public class ConversationListView extends ListView
{
  private static Logger logger = Logger.getLogger(ConversationListView.class);

  /**
   * Holds at most one swiped-away conversation that is not yet deleted, so it can be restored by
   * undo; it is deleted for real when the snackbar goes away or when the next swipe starts.
   */
  private Conversation dismissedConversation;
  private ConversationAdapter adapter;
  private BottomSheet bottomSheet;
  private ConversationListItemView.ClickEventListener clickEventListener;
  private IcsUtil.ContextualActionListener listener = null;
  private ConversationListEventListener conversationListEventListener;
  private ConversationHandler convHandler;
  private HandlerThread convThread;
  private Handler handler;
  private RingtonePreferences.RingtonePickerListener ringtonePickerListener;
  private SwipeDismissListViewTouchListener touchListener;
  private Thread workerThread;
  
  private View actionBarOverlayHeader = null;
  private HashMap<Long, ConversationListItemView> updateListItemViewMap = new HashMap<Long, ConversationListItemView>();
  private long[] selectedIds = null;
  private boolean checkMode = false;
  private boolean initialized = false;
  private boolean filterEnabled = false;

  public ConversationListView(Context context, AttributeSet set)
  {
    super(context, set);
  }
  
  /**
   * Keeps the swipe listener in step with the account preference; called on inflate and on every
   * visibility change, so a changed setting takes effect when the list is shown again.
   */
  private void checkSwipeTouchListener()
  {
    if(touchListener != null)
    {
      if(!App.getAccountPreferences().isSwipeToDelete() && touchListener != null)
      {
        // remove swipe listener
        
        setOnTouchListener(null);
        // The scroll listener is part of the swipe listener too, so it has to be removed along
        // with the touch listener.
        setOnScrollListener(null);
        touchListener = null;
      }
    }
    else
    {
      if(App.getAccountPreferences().isSwipeToDelete())
      {
        // add swipe listener
        
        touchListener = new SwipeDismissListViewTouchListener(getContext(), this, new SwipeDismissListViewTouchListener.DismissCallbacks()
        {
          @Override
          public boolean canDismiss(int position)
          {
            return true;
          }
          
          @Override
          public void onDismiss(ListView listView, int[] reverseSortedPositions)
          {
            // dismiss conversations
            for(int position : reverseSortedPositions)
            {
              // Deletes the conversation left over from an earlier swipe first, because the field
              // below is overwritten and only one pending deletion can be undone.
              deleteDismissedConversation();
              dismissedConversation = adapter.getItem(position);
              // Removes from allConversations, not from the displayed list; with a filter active
              // these lists are different objects, and the position may not point to the same
              // entry in both.
              adapter.removeItem(position);
            }
            
            adapter.notifyDataSetChanged();
            
            final Snackbar snackbar = Snackbar.make(ConversationListView.this, 
                                              R.string.conversation_list_snackbar_conversation_deleted, 0);
            snackbar.setAction(R.string.conversation_list_snackbar_undo, new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                // Clearing the field before reload keeps the snackbar's dismiss callback from
                // deleting it; the reload reads the database again, where the conversation still
                // exists.
                dismissedConversation = null;
                reload();
              }
            });
            snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_action_color)).setCallback(new Snackbar.Callback()
            {
              @Override
              public void onDismissed(Snackbar snackbar, int event)
              {
                // Runs on every kind of dismissal (timeout, swipe, new snackbar), but does nothing
                // after undo because the field is null by then.
                deleteDismissedConversation();
              }
            }).show();
          }
        });
        setOnTouchListener(touchListener);
        setOnScrollListener(touchListener.makeScrollListener());
      }
    }
  }

  private void initActionBar()
  {
    listener = new IcsUtil.ContextualActionListener()
    {
      @Override
      public void onActionItemClicked(MenuItem item)
      {
        if(item.getItemId() == R.id.deleteThread)
        {
          deleteSelectedThreads();
        }
        else if(item.getItemId() == R.id.peopleOptions)
        {
          Contact singleContact = null;
          Conversation singleConversation = null;

          // Keeps the last checked conversation; the people-options item is hidden when more than
          // one is checked, so normally there is only one.
          for(int i = 0; i < adapter.getCount(); i++)
          {
            if(adapter.getItem(i) != null && 
               adapter.getItem(i).isChecked())
            {
              singleConversation = adapter.getItem(i);
              singleContact = singleConversation.getRecipients().get(0);
            }
          }
          
          if(singleContact == null || !singleContact.isGroupChat())
          {
            // Dereferences singleConversation with no null check, so this path assumes at least
            // one item is checked.
            if(MessageUtil.isGroupMms(singleConversation.getRecipients().getNumbers()))
            {
              String title = MessageViewUtil.replaceNumbersWithContacts(getContext(), singleConversation.getRecipients().getNumbers(), false);
              bottomSheet = ContactBottomSheet.showContactBottomSheet(getContext(), null, loadRecipients(singleConversation.getRecipients()),
                                                                    title.replace(";", ", "), ringtonePickerListener);
            }
            else if(singleContact != null)
            {
              bottomSheet = ContactBottomSheet.showContactBottomSheet(getContext(), singleContact, null,
                                                                      singleContact.getName(), ringtonePickerListener);
            }
          }
          else 
          {
            // Group chat members come from the server, so a progress dialog is shown until the
            // group user request returns.
            final ProgressDialog pd = ProgressDialog.show(getContext(), null, getContext().getString(R.string.progress_load_contacts), true);
            final Contact contact = singleContact;
            final Conversation conversation = singleConversation;
            
            new GroupsUtil.GetGroupUsers(App.getContactManager().getGroupId(singleContact.getNumber()))
            {
              @Override
              protected void onPostExecute(GroupGetUsersResponse result)
              {
                // The bottom sheet opens half a second after the dialog is dismissed; dismiss may
                // throw if the window is already gone, which is ignored so the sheet can still be
                // shown.
                getHandler().postDelayed(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    try
                    {
                      pd.dismiss();
                    }
                    catch(Exception e)
                    {
                      // ignore
                    }
                    bottomSheet = ContactBottomSheet.showContactBottomSheet(getContext(), 
                                                                            contact, loadRecipients(conversation.getRecipients()), 
                                                                            contact.getName(), ringtonePickerListener);
                  }
                }, 500);
             }
            }.execute();
          }
        }
      }

      @Override
      public void onDestroy()
      {
        // uncheck all items
        for(int i = 0; i < adapter.getCount(); i++)
        {
          Conversation conv = adapter.getItem(i);
          if(conv != null)
          {
            conv.setChecked(false);
          }
        }
        
        // enable swipe again
        setSwipeEnabled(true);
      }

      @Override
      public void onItemCheckedStateChanged(int position, long id, boolean checked)
      {
        if(actionBarOverlayHeader != null)
        {
          // adjust for header
          position--;
        }
        
        Conversation conv = adapter.getItem(position);
        if(conv != null)
        {
          conv.setChecked(checked);
          
          // update list item view
          for(int i = 0; i < getChildCount(); i++)
          {
            View listItemView = getChildAt(i);
            if(listItemView != null && listItemView instanceof ConversationListItemView)
            {
              ConversationListItemView convListItemView = (ConversationListItemView)listItemView;
              if(convListItemView.getConversation().getThreadId() == conv.getThreadId())
              {
                convListItemView.updateCheckedState();
              }
            }
          }
        }
        updateMenu();
      }

      @Override
      public void updateMenu()
      {
        // The return value is not used; getMenu below is what decides if there is anything to
        // update.
        getActionMode();
        Menu menu = getMenu();
        if(menu == null)
        {
          return;
        }
        
        boolean multipleSelection = false;
        int count = 0;
        
        // count checked items
        for(int i = 0; i < adapter.getCount(); i++)
        {
          Conversation conv = adapter.getItem(i);
          if(conv != null && conv.isChecked())
          {
            count++;
          }
          
          // The loop stops at the second checked item, because only "more than one" matters for
          // the menu.
          if(count > 1)
          {
            multipleSelection = true;
            break;
          }
        }
        
        // set menu item visibilities according to multi selection status
        MenuItem item = menu.findItem(R.id.peopleOptions);
        if(item != null)
        {
          item.setVisible(!multipleSelection);
        }
        
        // disable swipe while in selection mode
        setSwipeEnabled(false);
      }
    };
    
    IcsUtil.getInstance(getContext()).createContextualMenu(this, R.menu.conversation_list_activity_context,
                                                           listener);
  }

  /**
   * Converts each recipient number to its normalized API form, in list order; an empty list gives
   * an empty array.
   */
  private long[] loadRecipients(ContactList contacts)
  {
    long[] destinations = new long[contacts.size()];
    int indexDest = 0;
    for(Contact dest : contacts)
    {
      destinations[indexDest] = I18n.normalizeMsisdnApi(dest.getNumber());
      indexDest += 1;
    } 
    return destinations;
  }

  /**
   * Does nothing when no swipe deletion is pending, so calling it more than once is harmless.
   */
  public void deleteDismissedConversation()
  {
    if(dismissedConversation != null)
    {
      // delete dismissed conversation
      MessageManager.deleteConversation(getContext(), dismissedConversation.getThreadId(), true);
      if(conversationListEventListener != null)
      {
        conversationListEventListener.onConversationDismissDeleted();
      }
      
      // set dismissed conversation to null
      dismissedConversation = null;
    }
  }
  
  public void deleteSelectedThreads()
  {
    final List<Conversation> deleteConversations = new ArrayList<Conversation>();
    boolean groupSelected = false;
    
    // collect checked conversations
    for(int i = 0; i < adapter.getCount(); i++)
    {
      Conversation conv = adapter.getItem(i);
      if(conv != null && conv.isChecked())
      {
        // Any group chat in the selection sends the whole batch through the group delete dialog
        // instead of the plain confirmation.
        if(conv.getRecipients().get(0).isGroupChat())
        {
          groupSelected = true;
        }
        deleteConversations.add(conv);
      }
    }
    
    // delete selected conversations
    if(deleteConversations.size() > 0)
    {
      if(groupSelected)
      {
        GroupsUtil.showDeleteMultipleThreadDialog(getContext(), deleteConversations, new GroupsUtil.CompleteListener()
        {
          @Override
          public void onComplete()
          {
            // Posted to the view's handler because the callback can come from a thread other than
            // the UI thread.
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                // reset check mode
                checkMode = false;
                
                // reload conversations
                reload();
              }
            });
          }
        });
      }
      else
      {
        AlertDialog.Builder builder = AlertUtil.createThemedDialog(getContext(), R.string.dialog_delete_title, R.string.dialog_delete_multiple_threads_text, true);
        builder.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // show delete progress dialog
            final ProgressDialog progress = ProgressDialog.show(getContext(), null,
                                                                getContext().getString(R.string.progress_multiple_threads_deleting_text), 
                                                                true, false);
            // Created on the UI thread inside the click handler, so the posted runnable dismisses
            // the dialog and reloads on that thread.
            final Handler handler = new Handler();
            new Thread()
            {
              @Override
              public void run()
              {
                // delete multiple threads
                for(Conversation conversation : deleteConversations)
                {
                  // Deletes one by one off the UI thread; the progress dialog cannot be cancelled,
                  // so the user waits for the whole batch.
                  MessageManager.deleteConversation(getContext(), conversation.getThreadId(), true);
                }
                
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    progress.dismiss();
                    
                    // reset check mode
                    checkMode = false;
                    
                    // reload conversations
                    reload();
                  }
                });
              }
            }.start();
          }
        });
        builder.setNegativeButton(R.string.button_cancel_text, null);
        builder.show();
      }
    }
  }
  
  public BottomSheet getBottomSheet()
  {
    return bottomSheet;
  }
  
  public IcsUtil.ContextualActionListener getContextualActionListener()
  {
    return listener;
  }

  public Conversation getConversation(int position)
  {
    if(position < adapter.getCount())
    {
      return adapter.getItem(position);
    }
    return null;
  }

  public ConversationListView.ConversationAdapter getConversationListAdapter()
  {
    return adapter;
  }
  
  /**
   * Reads from allConversations so that checked items hidden by the current filter are still
   * returned; gives an empty array when nothing is loaded.
   */
  public long[] getSelectedIds()
  {
    List<Long> result = new ArrayList<Long>();
    
    if(adapter != null && adapter.allConversations != null)
    {
      for(Conversation conv : adapter.allConversations)
      {
        if(conv.isChecked())
        {
          result.add(conv.getThreadId());
        }
      }
    }
    
    long[] ids = new long[result.size()];
    
    for(int i = 0; i < result.size(); i++)
    {
      ids[i] = result.get(i);
    }
    return ids;
  }
  
  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    if(convThread == null)
    {
      startConversationThread();
    }
  }
  
  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // The row lookup looper is quit here and started again on the next attach.
    if(convThread != null)
    {
      convThread.quit();
      convThread = null;
    }
    if(workerThread != null && workerThread.isAlive())
    {
      // Only asks the thread to stop; reload checks the interrupt flag between steps, so a load
      // already in the database call still runs to its end.
      workerThread.interrupt();
    }
  }
  
  @SuppressLint("NewApi")
  @Override
  public void onFinishInflate()
  {
    super.onFinishInflate();
    
    adapter = new ConversationAdapter();
    setAdapter(adapter);

    startConversationThread();
    
    handler = new Handler();
    
    initActionBar();

    checkSwipeTouchListener();
  }
  
  private void startConversationThread()
  {
    // Avatar and unread-count loading for list items runs on this background looper, so getView
    // never blocks on it.
    convThread = new HandlerThread("ConversationHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
    convThread.start();
    convHandler = new ConversationHandler(convThread.getLooper());
  }
  
  @Override
  protected void onVisibilityChanged(View changedView, int visibility)
  {
    super.onVisibilityChanged(changedView, visibility);
    checkSwipeTouchListener();
  }
  
  /**
   * Ignores the call while a load is still running, so requests that come in during a load are
   * dropped, not queued.
   */
  public void reload()
  {
    if(workerThread == null || !workerThread.isAlive())
    {
      workerThread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          final long time = System.currentTimeMillis();
          AccountPreferences accountPreferences = App.getAccountPreferences();
          
          // load conversations from database
          final ArrayList<Conversation> conversations = MessageManager.getConversationList(getContext(), true, true, false);
          
          // The thread checks its own interrupt flag through the field, which holds this thread
          // while it runs because a new one is only made after it ends.
          if(workerThread.isInterrupted())
          {
            return;
          }
          
          // warning is shown at most every 30 days
          boolean checkForAutoDeleteDialog = !SyncService.isSyncActive()
                                             && accountPreferences.getAutoDeleteLowWarningLastShown()
                                                + 2592000000L < time
                                             && App.isDefaultSmsApp(getContext(), false);
          if(!initialized)
          {
            boolean isWarningShown = false;
            // time is taken before the database load, so this measures how long the first load
            // took; only loads over 3 seconds count.
            if(checkForAutoDeleteDialog && System.currentTimeMillis()-time > 3000)
            {
              int autoDeleteLowWarningTimeoutCount = accountPreferences.getConversationsLoadTimeoutCount();
              // The warning is shown on the third slow first load: the count goes 0, 1, 2, then
              // resets to 0 and shows the warning.
              if(autoDeleteLowWarningTimeoutCount == 2)
              {
                autoDeleteLowWarningTimeoutCount = 0;
                isWarningShown = true;
              }
              else
              {
                autoDeleteLowWarningTimeoutCount++;
              }
              
              accountPreferences.setConversationsLoadTimeoutCount(autoDeleteLowWarningTimeoutCount);
            }
            
            if(isWarningShown)
            {
              accountPreferences.setAutoDeleteLowWarningLastShown(time);
            }

            final boolean showAutoDeleteInfo = isWarningShown;
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                if(showAutoDeleteInfo)
                {
                  try
                  {
                    // The activity may already be closed when this runs, so a failed dialog is
                    // only logged.
                    AutoDeleteWarningDialog autoDeleteWarningDialog = new AutoDeleteWarningDialog(getContext());
                    autoDeleteWarningDialog.show();
                  }
                  catch(Exception e)
                  {
                    logger.info("unable to show auto delete warning dialog (activity closed)");
                  }
                }
                
                // set conversations
                adapter.setConversations(conversations);
              }
            });
            
            // Only the first load after inflation takes part in the warning check; later reloads
            // only replace the data.
            initialized = true;
          }
          else
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                // set conversations
                adapter.setConversations(conversations);
              }
            });
          }
          
          if(workerThread.isInterrupted())
          {
            return;
          }
          
          // copy conversation list
          List<Conversation> numberOnlyConversations = new ArrayList<Conversation>(conversations);
          
          // update contact details of number only threads
          for(Conversation threads : numberOnlyConversations)
          {
            if(threads.getRecipients().isNumberOnly())
            {
              // load contact details
              MessageManager.resolveContacts(getContext(), threads, false);
              
              // Only item views that registered in getView for this thread id get refreshed;
              // removing the entry means each view is refreshed only once per registration.
              final ConversationListItemView view = updateListItemViewMap.remove(threads.getThreadId());
              if(view != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                     view.update();
                  }
                });
              }
            }
            
            if(workerThread.isInterrupted())
            {
              return;
            }
          }
        }
      });
      
      workerThread.setPriority(Thread.MIN_PRIORITY);
      workerThread.start();
    }
  }

  public void setClickEventListener(ConversationListItemView.ClickEventListener listener)
  {
    this.clickEventListener = listener;
  }
  
  public void setConversationListEventListener(ConversationListEventListener listener)
  {
    this.conversationListEventListener = listener;
  }

  public void setFilterEnabled(boolean enabled)
  {
    this.filterEnabled = enabled;
  }

  public void setRingtonePickerListener(RingtonePreferences.RingtonePickerListener ringtonePickerListener)
  {
    this.ringtonePickerListener = ringtonePickerListener;
  }
  
  public void setSelectedIds(long[] selectedIds)
  {
    this.selectedIds = selectedIds;
  }

  public void setSwipeEnabled(boolean enabled)
  {
    if(touchListener != null)
    {
      touchListener.setSwipeEnabled(enabled);
    }
  }
  
  /**
   * Assumes every child is a ConversationListItemView; a header child would make the cast fail.
   */
  public void update()
  {
    // notify adapter
    adapter.notifyDataSetChanged();
    
    // forward update to children
    for(int i = 0; i < getChildCount(); i++)
    {
      ConversationListItemView listItemView = (ConversationListItemView)getChildAt(i);
      listItemView.update();
    }
  }

  /**
   * allConversations is the full loaded list and conversations is what is shown; they are the same
   * object when no filter is active.
   */
  public class ConversationAdapter extends BaseAdapter implements Filterable
  {
    private ArrayList<Conversation> allConversations;
    private ArrayList<Conversation> conversations;
    private ConversationFilter filter = new ConversationFilter();

    @Override
    public int getCount()
    {
      return conversations == null ? 0 : conversations.size();
    }

    @Override
    public Filter getFilter()
    {
      return filter;
    }

    /**
     * Throws on an index out of range or before any data is set; callers such as getConversation
     * check the range first.
     */
    @Override
    public Conversation getItem(int index)
    {
      return conversations.get(index);
    }

    @Override
    public long getItemId(int index)
    {
      return getItem(index).getThreadId();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
      // ignore header
      if(convertView != null && "header_view".equals(convertView.getTag()))
      {
        convertView = null;
      }
      
      Conversation conv = getItem(index);

      boolean showNumberType = false;
      
      if(convertView == null)
      {
        // inflate conversation list item view
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.conversation_list_item_view, parent, false);
      }
      
      // check number type
      ContactList recipientList = conv.getRecipients();
      Contact recipient = recipientList.get(0);
      
      // The number type is only shown when the same saved contact has another one-to-one thread,
      // such as mobile and work numbers in separate threads.
      if(recipientList.size() == 1 && recipient != null && recipient.getId() > 0)
      {
        for(Conversation c : allConversations)
        {
          // Per-conversation errors are ignored so that one bad entry does not hide the row.
          try
          {
            if(c.getThreadId() != conv.getThreadId())
            {
              List<Contact> recps = c.getRecipients();
              if(recps != null && recps.size() == 1)
              {
                if(recps.get(0) != null && recps.get(0).getId() == recipient.getId())
                {
                  // number type must be shown
                  showNumberType = true;
                  break;
                }
              }
            }
          }
          catch(Exception e)
          {
            // ignore
          }
        }
      }
      
      ConversationListItemView conversationListItemView = (ConversationListItemView)convertView;
      conversationListItemView.setClickEventListener(clickEventListener);
      
      if(conv.getRecipients().isNumberOnly())
      {
        updateListItemViewMap.put(conv.getThreadId(), conversationListItemView);
      }
      
      conversationListItemView.setConversation(conv);
      conversationListItemView.setCheckMode(checkMode);
      conversationListItemView.setShowNumberType(showNumberType);

      // An unread count of -1 means it has not been loaded; such rows and rows with a missing
      // single avatar are queued for the background handler.
      if((recipientList.size() == 1 && !recipientList.get(0).isAvatarLoaded()) || 
         (conv.hasUnreadMessages() && conv.getUnreadMessageCount() == -1))
      {
        Message msg = convHandler.obtainMessage();
        msg.obj = conv;
        // Queued at the front so the rows being shown now load before older requests for rows that
        // may have scrolled away.
        convHandler.sendMessageAtFrontOfQueue(msg);
      }

      return convertView;
    }
    
    /**
     * Only changes allConversations; the caller must call notifyDataSetChanged.
     */
    public void removeItem(int position)
    {
      allConversations.remove(position);
    }
    
    public void setConversations(ArrayList<Conversation> conversations)
    {
      // set selected items
      if(selectedIds != null && conversations != null && selectedIds.length > 0)
      {
        for(Conversation c : conversations)
        {
          boolean isChecked = false;
          
          for(long i : selectedIds)
          {
            if(c.getThreadId() == i)
            {
              isChecked = true;
              break;
            }
          }
          
          c.setChecked(isChecked);
        }
      }
      
      // save all conversations locally
      this.allConversations = conversations;
      CharSequence filterText = getTextFilter();
      // With an active filter text the displayed list is built by the asynchronous filter, so the
      // old filtered list stays visible until it finishes.
      if(filterEnabled && filterText != null && filterText.length() > 0)
      {
        setFilterText(filterText.toString());
      }
      else
      {
        // set conversations
        this.conversations = conversations;
        notifyDataSetChanged();
      }
      
      // refresh contextual menu
      if(listener != null)
      {
        listener.updateMenu();
      }
      
      // forward event
      if(conversationListEventListener != null)
      {
        conversationListEventListener.onConversationsSet();
      }
    }
    
    /**
     * Runs performFiltering on a worker thread and publishes on the UI thread, as Filter does.
     */
    private class ConversationFilter extends Filter
    {
      @Override
      protected FilterResults performFiltering(CharSequence searchText)
      {
        String filterNumber = null;
        Pattern filterName = null;
        
        if(searchText != null && searchText.length() > 0)
        {
          // compile all filters
          if(I18n.isMsisdnAllowed(searchText.toString()))
          {
            filterNumber = I18n.normalizeMsisdn(searchText.toString());
          }
          else
          {
            // The quoted text must start at a word boundary, so "an" matches "Anna Smith" but not
            // "Joanna".
            filterName = Pattern.compile("\\b" + Pattern.quote(searchText.toString().trim()), Pattern.CASE_INSENSITIVE);
          }
        }
        else
        {
          // disable filter
          filterEnabled = false;
        }
        
        FilterResults res = new FilterResults();
        List<Conversation> filtered = new ArrayList<Conversation>();
        // Locks the list object, but swipe removal and setConversations do not lock it, so the
        // lock only orders this filter against other filter runs.
        synchronized(allConversations)
        {
          // apply all filters to conversations
          for(Conversation conv : allConversations)
          {
            // return all conversations if name and number is null
            if(filterNumber == null && filterName == null)
            {
              filtered.add(conv);
              continue;
            }
            
            // load contact details of Conversation
            if(conv.getRecipients() == null)
            {
              // Recipients may not be resolved yet; they are loaded here on the filter thread
              // before matching.
              MessageManager.resolveConversationRecipients(getContext(), conv);
            }
            
            List<Contact> recps = conv.getRecipients();
            for(Contact recp : recps)
            {
              if(filterName == null || 
                 (recp.getName() != null && filterName.matcher(recp.getName()).find()))
              {
                if(filterNumber == null)
                {
                  filtered.add(conv);
                  break;
                }
                else if(recp.getNumber() != null && 
                        I18n.normalizeMsisdn(recp.getNumber()).contains(filterNumber))
                {
                  filtered.add(conv);
                  break;
                }
              }
            }
          }
        }
        res.values = filtered;
        res.count = filtered.size();
        return res;
      }

      @Override
      @SuppressWarnings("unchecked")
      protected void publishResults(CharSequence constraint, FilterResults results)
      {
        // Replaces only the displayed list; allConversations keeps the full set for the next
        // filter pass.
        ConversationAdapter.this.conversations = (ArrayList<Conversation>)results.values;
        notifyDataSetChanged();
      }
    }
  }
  
  @SuppressLint("HandlerLeak")
  private class ConversationHandler extends Handler
  {
    public ConversationHandler(Looper looper)
    {
      super(looper);
    }

    /**
     * Runs on the background looper; it loads data but leaves all view changes to the UI-thread
     * handler.
     */
    @Override
    public void handleMessage(Message msg)
    {
      final Conversation conversation = (Conversation)msg.obj;
      List<Contact> recipients = conversation.getRecipients();

      boolean updateData = false;
      if(recipients != null && recipients.size() == 1)
      {
        Contact contact = recipients.get(0);
        if(!contact.isAvatarLoaded())
        {
          App.getContactManager().loadAvatar(contact, null);
        }
      }

      if(conversation.hasUnreadMessages() && conversation.getUnreadMessageCount() == -1)
      {
        int unreadCount = MessageManager.getUnreadMessagesCount(getContext(), conversation.getThreadId());
        conversation.setUnreadMessageCount(unreadCount);
        updateData = true;
      }

      // Only a changed unread count refreshes the row here; a loaded avatar alone does not post an
      // update.
      if(updateData)
      {
        final boolean dataChanged = true;
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            // update data
            if(adapter.conversations != null)
            {
              try
              {
                // Looks the conversation up by object; after a reload the list holds new objects,
                // so -1 is returned and no row is touched.
                int indexOfConversation = adapter.conversations.indexOf(conversation);
                if(indexOfConversation >= getFirstVisiblePosition() &&
                   indexOfConversation <= getLastVisiblePosition())
                {
                  // The child index is relative to the first visible position; a header in view
                  // would shift it, and a failed cast is caught below.
                  ConversationListItemView listItemView = (ConversationListItemView)getChildAt(indexOfConversation - getFirstVisiblePosition());
                  if(dataChanged)
                  {
                    listItemView.updateData();
                  }
                }
              }
              catch(Exception e)
              {
                // could not update contact data
              }
            }
          }
        });
      }
    }
  }

  public static interface ConversationListEventListener
  {
    void onConversationDismissDeleted();
    void onConversationsSet();
  }
}
