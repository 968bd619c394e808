/*
 * Shows the messages of one conversation thread as a list inside a host activity and handles the
 * long-press context menu on each message. The static factory packs the thread id, avatar flag and
 * an optional message id for action mode into the argument bundle, which onCreate copies into
 * fields before onCreateView builds the list. The inflated view is cached and reused when the view
 * is recreated, and the conversation is loaded lazily on first use. Context-menu choices such as
 * lock, delete, forward, resend and copy act on the list row and on MessageManager, so the screen
 * and the stored message change together.
 */
package com.zenmevia.android.lib.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.dialog.MessageDetailDialog;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.view.MessageListItemView;
import com.zenmevia.android.lib.view.MessageListView;

import org.apache.log4j.Logger;

@SuppressLint("ValidFragment")
public class MessageListFragment extends Fragment
{
    private static Logger logger = Logger.getLogger(MessageListFragment.class);
    
    public boolean init = true;
    
    private static final int MENU_CALL_CONTACT = 1;
    private static final int MENU_FORWARD_MESSAGE = 2;
    private static final int MENU_RESEND_MESSAGE = 3;
    private static final int MENU_DELETE_MESSAGE = 4;
    private static final int MENU_LOCK_MESSAGE = 5;
    private static final int MENU_UNLOCK_MESSAGE = 6;
    private static final int MENU_MESSAGE_DETAILS = 7;
    private static final int MENU_MESSAGE_COPY = 8;
    
    private MysmsTheme theme;
    
    private View view;
    private MessageListView messageListView;
    private long threadId;
    private boolean avatarsEnabled = true;
    /**
     * Id of a message whose action mode is opened when the list is first built; -1 means none.
     */
    private long actionModeForMessageId = -1;
    
    /**
     * Loaded on first access by getConversation and kept for the fragment's lifetime.
     */
    private Conversation conversation;
    
    private static final String BUNDLE_ARGUMENT_THREAD_ID = "threadId";
    private static final String BUNDLE_ARGUMENT_AVATARS = "avatars";
    private static final String BUNDLE_ACTION_MODE_FOR_MESSAGE_ID = "actionModeForMessageId";
    
    /**
     * Arguments go through a Bundle, not the constructor, so they are restored when the system
     * recreates the fragment.
     */
    public static MessageListFragment newInstance(final long threadId, final boolean avatarsEnabled, final long actionModeForMessageId)
    {
        MessageListFragment fragment = new MessageListFragment();
        
        Bundle arguments = new Bundle();
        arguments.putLong(BUNDLE_ARGUMENT_THREAD_ID, threadId);
        arguments.putBoolean(BUNDLE_ARGUMENT_AVATARS, avatarsEnabled);
        arguments.putLong(BUNDLE_ACTION_MODE_FOR_MESSAGE_ID, actionModeForMessageId);
        
        fragment.setArguments(arguments);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Without arguments the fields keep their defaults: thread 0, avatars on, no action mode.
        final Bundle arguments = getArguments();
        if (arguments != null)
        {
            threadId = arguments.getLong(BUNDLE_ARGUMENT_THREAD_ID);
            avatarsEnabled = arguments.getBoolean(BUNDLE_ARGUMENT_AVATARS);
            actionModeForMessageId = arguments.getLong(BUNDLE_ACTION_MODE_FOR_MESSAGE_ID);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // This runs after onCreateView, so messageListView is already set; the cast requires the
        // host to be a MessageListActivity whenever swipe-for-delete is on.
        if (Build.VERSION.SDK_INT >= 9 && App.getAccountPreferences().isSwipeForDelete())
        {
            ((MessageListActivity) getActivity()).attachMessageListToPullToRefresh(messageListView);
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("create view - threadId: " + threadId + ", view exists: " + (view != null));
        }
        
        // The view is inflated only once per fragment instance, so scroll position and list state
        // survive a view recreation.
        if (view == null)
        {
            view = inflater.inflate(R.layout.message_list_fragment, container, false);
            
            theme = App.getThemeManager().getTheme(R.style.Mysms);
            
            messageListView = (MessageListView) view.findViewById(R.id.messageList);
            messageListView.setAvatarsEnabled(avatarsEnabled);
            messageListView.setConversation(getConversation());
            registerForContextMenu(messageListView);
            
            // The id is cleared after use so the action mode is applied to the first built list
            // only.
            if (actionModeForMessageId > -1)
            {
                messageListView.setActionModeForMessageId(actionModeForMessageId);
                actionModeForMessageId = -1;
            }
            
            applyTheme(theme);
        }
        else
        {
            // A cached view may still be attached to its old container, and a view can have only
            // one parent, so it is detached before being returned for reattachment.
            if (view.getParent() != null)
            {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        
        return view;
    }
    
    // GETTER
    
    public long getThreadId()
    {
        return threadId;
    }
    
    public MessageListView getMessageListView()
    {
        return messageListView;
    }
    
    // CONTEXT MENU
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        // The message is taken from the pressed row view when that row is a MessageListItemView,
        // otherwise it is looked up by adapter position.
        final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        final MessageListItemView messageListItem = (adapterMenuInfo.targetView instanceof MessageListItemView ? (MessageListItemView) adapterMenuInfo.targetView
                : null);
        final SmsMmsMessage message = (messageListItem != null ? messageListItem.getMessage()
                : messageListView.getMessage(adapterMenuInfo.position));
        
        // With no message, no items are added and the default handling runs, so no menu of its own
        // appears.
        if (message != null)
        {
            menu.setHeaderTitle(getString(R.string.context_menu_message_list_title));
            
            // Only one of lock or unlock is offered, matching the message's current state.
            if (message.isLocked())
            {
                menu.add(Menu.NONE, MENU_UNLOCK_MESSAGE, 0, getString(R.string.context_menu_unlock_message_text));
            }
            else
            {
                menu.add(Menu.NONE, MENU_LOCK_MESSAGE, 0, getString(R.string.context_menu_lock_message_text));
            }
            
            // Forward, resend and copy are offered for SMS only, since they work on the text body;
            // delete and details appear for every message.
            if (message.isTypeSms())
            {
                menu.add(Menu.NONE, MENU_FORWARD_MESSAGE, 0, getString(R.string.context_menu_forward_message_text));
                menu.add(Menu.NONE, MENU_RESEND_MESSAGE, 0, getString(R.string.context_menu_resend_message_text));
                menu.add(Menu.NONE, MENU_MESSAGE_COPY, 0, getString(R.string.context_menu_copy_message));
            }
            
            menu.add(Menu.NONE, MENU_DELETE_MESSAGE, 0, getString(R.string.context_menu_delete_message_text));
            menu.add(Menu.NONE, MENU_MESSAGE_DETAILS, 0, getString(R.string.context_menu_message_details_text));
        }
        else
        {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The message is resolved the same way as when the menu was built, so the chosen action
        // targets the row that was long-pressed.
        final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        MessageListItemView messageListItem = (adapterMenuInfo.targetView instanceof MessageListItemView ? (MessageListItemView) adapterMenuInfo.targetView
                : null);
        final SmsMmsMessage message = (messageListItem != null ? messageListItem.getMessage()
                : messageListView.getMessage(adapterMenuInfo.position));
        
        // When the pressed view was not a row view, the row for the message is looked up so lock
        // changes can still redraw it.
        if (messageListItem == null)
        {
            messageListItem = messageListView.getMessageListItemView(message);
        }
        final Contact contact = App.getContactManager().getContact(message.getAddress(), false);
        
        switch (item.getItemId())
        {
        
            case MENU_CALL_CONTACT:
                startActivity(App.getIntentContactDial(contact));
                break;
            case MENU_FORWARD_MESSAGE:
                startActivity(App.getIntentComposeMessage(getActivity(), null, message.getBody()));
                break;
            // Resend does not send anything itself; it broadcasts the body so the message editor
            // can take it as its text, and an empty body is skipped.
            case MENU_RESEND_MESSAGE:
            {
                if (!TextUtils.isEmpty(message.getBody()))
                {
                    Intent intent = new Intent("com.zenmevia.android.lib.EDITOR_SET_TEXT");
                    intent.putExtra("text", message.getBody());
                    getActivity().sendBroadcast(intent);
                }
                break;
            }
            case MENU_DELETE_MESSAGE:
            {
                // Deletion waits for confirmation; cancel dismisses the dialog with no listener,
                // so nothing changes.
                final AlertDialog.Builder builder = AlertUtil.createThemedDialog(getActivity(), theme, R.string.dialog_delete_title,
                        R.string.dialog_delete_message_text, true);
                final SmsMmsMessage message1 = message;
                builder.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // The row is removed from the list by position first, so the screen
                        // updates without waiting for the stored message to be deleted.
                        messageListView.deleteMessage(adapterMenuInfo.position);
                        MessageManager.deleteMessage(getActivity(), message1, true);
                    }
                });
                builder.setNegativeButton(R.string.button_cancel_text, null);
                builder.show();
                break;
            }
            case MENU_LOCK_MESSAGE:
            {
                // The in-memory flag is set first so the row redraw shows the new state, then the
                // change is written through MessageManager.
                message.setLocked(true);
                if (messageListItem != null)
                {
                    messageListItem.update();
                }
                MessageManager.setMessageLocked(getActivity(), message);
                break;
            }
            case MENU_UNLOCK_MESSAGE:
            {
                message.setLocked(false);
                if (messageListItem != null)
                {
                    messageListItem.update();
                }
                MessageManager.setMessageLocked(getActivity(), message);
                break;
            }
            case MENU_MESSAGE_DETAILS:
                new MessageDetailDialog(getActivity(), message).show();
                break;
            case MENU_MESSAGE_COPY:
            {
                // Uses the older android.text ClipboardManager, which copies plain text only.
                final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(message.getBody());
                break;
            }
        }
        
        // Every selected item is reported as handled, including ids without a case.
        return true;
    }
    
    // HELPER METHODS
    
    private void applyTheme(final MysmsTheme theme)
    {
        // A null theme leaves the list with its default look.
        if (theme != null)
        {
            messageListView.applyTheme(theme);
        }
    }
    
    /**
     * Turns on the list's text filter and applies the search text; it needs the view to exist,
     * unlike the two filter helpers below, which check for null.
     */
    public void searchRedirection(String filter)
    {
        messageListView.setTextFilterEnabled(true);
        messageListView.setFilterText(filter);
    }
    
    public boolean isTextFilterEnabled()
    {
        return messageListView != null ? messageListView.isTextFilterEnabled() : false;
    }
    
    public void clearFilters()
    {
        if (messageListView != null)
        {
            messageListView.clearTextFilter();
        }
    }
    
    /**
     * The first call, from onCreateView, loads the conversation for threadId; later calls return
     * the same object.
     */
    private Conversation getConversation()
    {
        if (conversation == null)
        {
            conversation = MessageManager.getConversation(App.getContext(), threadId, true);
        }
        return conversation;
    }
}
