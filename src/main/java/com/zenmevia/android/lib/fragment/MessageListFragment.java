/*
 * Shows one message thread and its compose panel, loading the conversation for the thread id
 * passed in the fragment arguments. onCreateView wires the message list, editor, emoji container,
 * four draft-attachment slots, the send button and its routing listener, and registers broadcast
 * receivers that onDestroyView later unregisters. Sending checks the recipients, picks a carrier
 * and hands the text and attachments to the injected send manager; its queued callback adds the
 * message to the list and clears the draft. Drafts are saved or deleted on pause and view
 * destruction, and reloaded whenever the compose panel is shown. List reloads that arrive while
 * paused or unfocused are deferred until onResume or onWindowFocus.
 */
package com.zenmevia.android.lib.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.activity.CropImageActivity;
import com.zenmevia.android.lib.activity.ScheduleActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactList;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.dialog.InviteFriendDialog;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.RoutingButtonListener;
import com.zenmevia.android.lib.messaging.SmsCharCounter;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.CreditUtil;
import com.zenmevia.android.lib.util.EmojiParser;
import com.zenmevia.android.lib.util.EntryListener;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MessageViewUtil;
import com.zenmevia.android.lib.util.RingtonePreferences;
import com.zenmevia.android.lib.util.RoutingUtil;
import com.zenmevia.android.lib.util.TypingCache;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;
import com.zenmevia.android.lib.util.ics.IcsUtil;
import com.zenmevia.android.lib.view.BackgroundBitmapDrawable;
import com.zenmevia.android.lib.view.ContactBottomSheet;
import com.zenmevia.android.lib.view.EmojiContainerLayout;
import com.zenmevia.android.lib.view.MessageListView;
import com.zenmevia.android.lib.view.MessageView;
import com.zenmevia.android.lib.view.TypingView;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.fragment.ThemedFragment;
import com.zenmevia.android.theme.util.PopupUtil;
import com.zenmevia.android.theme.util.StringUtil;
import com.zenmevia.android.theme.util.ThemeUtil;
import com.zenmevia.android.theme.view.BottomSheet;
import com.zenmevia.android.theme.view.ColorableSendButton;
import com.zenmevia.android.theme.view.ImeCloseEditText;
import com.zenmevia.api.domain.group.GroupGetUsersResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import javax.inject.Inject;

/**
 * One instance is registered as the listener for attachment, routing, editor, emoji, list, touch
 * and toolbar events; all of that wiring happens in onCreateView, so none of these callbacks fire
 * before the view exists.
 */
@SuppressLint({"ValidFragment"})
public class MessageListFragment extends ThemedFragment implements DraftAttachmentHandler.AttachmentListener, RoutingButtonListener.RoutingCallback, ImeCloseEditText.OnViewDrawnListener, ImeCloseEditText.OnImeCloseListener, View.OnClickListener, TextView.OnEditorActionListener, EmojiContainerLayout.OnEmojiActionListener, MessageListView.Callbacks, View.OnTouchListener, EmojiContainerLayout.OnImeActionListener, Toolbar.OnMenuItemClickListener {
    private static Logger logger = Logger.getLogger(MessageListFragment.class);

    // Callbacks to the hosting screen. Every call site checks for a null listener first, so a host
    // that never calls setEventListener simply receives nothing.
    public interface MessageListEventListener {
        /**
         * Fired after onAttach, and only once the message list reports it is ready;
         * deferAttachedEvent keeps it from repeating.
         */
        void onAttached();

        /**
         * Fired from messageQueued after the send manager accepted a message and the draft was
         * cleared.
         */
        void onMessageQueued();

        /**
         * Fired from onPostExecute of the background read-marking task, so it arrives on the UI
         * thread after the database update.
         */
        void onConversationRead();

        /**
         * In the plain delete path this is called from the worker thread that deleted the thread;
         * in the group path it is posted through a Handler.
         */
        void onConversationDeleted();

        void onConversationIndicatorClick();

        /**
         * userAction is true for a tap on the toolbar navigation icon and false when onCreateView
         * finds no conversation to show.
         */
        void onToolbarCloseClicked(boolean userAction);
    }

    // Injected in onCreate; only its wallpaper flag is read here, in setBackgroundWallpaper.
    @Inject
    AccountPreferences preferences;
    private ImageView addEmoji;
    private FrameLayout attachmentAddAnotherIcon;
    private ImageView attachmentAddAnotherIconImage;
    private DraftAttachmentHandler attachmentHandler;
    private View attachmentLayout;
    private ProgressDialog attachmentProgress;
    private View attachmentSeparatorLine;
    private AttachmentUpdateReceiver attachmentUpdateReceiver;
    private BottomSheet bottomSheet;
    private View composeContainer;
    private View composePanelView;
    private View composeShadowView;
    private Contact contact;
    private Conversation conversation;
    private View conversationIndicator;
    private TextView conversationIndicatorText;
    private TextView counterTextView;
    // Armed in onAttach and cleared by the list ready listener once onAttached has been delivered.
    private boolean deferAttachedEvent;
    // The stored draft of this thread, or null. A date later than now marks it as scheduled, which
    // drives the send button style and the send timestamp.
    private SmsMmsMessage draftMessage;
    private ImeCloseEditText editor;
    private EmojiContainerLayout emojiContainer;
    private MessageListEventListener eventListener;
    // Set only when the first recipient is a group chat address; a positive value enables the
    // group-update branch of UpdateReceiver.
    private int groupId;
    public boolean init = true;
    private InputMethodManager inputMethodManager;
    private KeyguardManager keyguardManager;
    // Taken from the activity when the people options sheet is opened, if the activity implements
    // the picker interface.
    private RingtonePreferences.RingtonePickerListener listener;
    private View messageContainer;
    // Set when a list update arrives while paused or without window focus; consumed and cleared by
    // onResume or onWindowFocus.
    private boolean messageListNeedsReload;
    private MessageListView messageListView;
    // Numbers shown in the contact bottom sheet, filled either from the recipients of a group MMS
    // or from the group user response.
    private long[] msisdns;
    @Inject
    MessageOutboxDao outboxDb;
    // Chooses the carrier for sending; its carrier id decides which numbers are allowed and
    // whether group MMS is used.
    private RoutingButtonListener rbl;
    private AttachmentRetryMessageReceiver retryMessageReceiver;
    private SearchView search;
    private MenuItem searchMenuItem;
    private ColorableSendButton sendButton;
    @Inject
    SendManager sendManager;
    // Forces the next setConversationRead call to mark the thread read even if the conversation
    // reports no unread messages; set when a message is received.
    private boolean setConversationRead;
    private SmsCharCounter smsCharCounter;
    private View spacer;
    private View spacerCompose;
    private View spacerContent;
    private long threadId;
    private Toolbar toolbar;
    private UpdateReceiver updateReceiver;
    private View view;
    // These four arrays are parallel and indexed by attachment slot 0 to 3; their length is the
    // attachment cap used by the menu and the add-another icon.
    private ImageView[] attViews = new ImageView[4];
    private FrameLayout[] outerAttViews = new FrameLayout[4];
    private ProgressBar[] progressViews = new ProgressBar[4];
    private TextView[] attachmentSizeTextViews = new TextView[4];
    private TypingCache typingCache = TypingCache.getInstance();
    // Last known empty or non-empty state of the editor, so the options menu is refreshed only
    // when that state flips.
    private boolean hasText = false;
    private boolean isGroupChat = false;
    private boolean isGroupMember = false;
    // Recycled before a new wallpaper is decoded and again in onDestroyView.
    private Bitmap wallpaperBitmap;
    // Theme preference; without wallpaper it picks the message list background colour.
    private boolean useBubble = false;
    // When true, onResume reopens the keyboard; openKeyboard clears it.
    private boolean imeOpenKeyguard = false;
    private boolean actionModeEnabled = false;
    private boolean showToolbar = false;
    private boolean showSpacer = false;
    // True from the start of a slide-out until the animation end listener hides the indicator;
    // while true, neither slide-in nor slide-out starts.
    private boolean conversationIndicatorAnimationActive = false;
    private int conversationIndicatorCount = 0;
    // Mirrors the fragment lifecycle; UpdateReceiver reads it to decide whether to reload now or
    // later.
    private boolean paused = false;
    // When true, onDestroyView asks the input method to show the keyboard for the editor.
    private boolean leaveImeOpen = false;

    // Reloads the attachments of a message into the draft handler when a retry broadcast names
    // that message id.
    private class AttachmentRetryMessageReceiver extends BroadcastReceiver {
        private AttachmentRetryMessageReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which fails the positive-id check, so such broadcasts are
            // ignored.
            long messageId = intent.getLongExtra("messageId", -1);
            if (messageId > 0 && MessageListFragment.this.attachmentHandler != null) {
                MessageListFragment.this.attachmentHandler.loadMessage(messageId);
            }
        }
    }

    // Pushes an attachment key to message rows so they can refresh; only rows currently attached
    // as children of the list are touched.
    public class AttachmentUpdateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Requires a positive thread id extra and the matching action; the thread id is not
            // compared with this conversation's.
            if (intent.getLongExtra("thread_id", -1) > 0 && "com.zenmevia.android.lib.INTENT_ATTACHMENT_UPDATED".equals(intent.getAction())) {
                String attachmentKey = intent.getStringExtra("attachmentKey");
                if (MessageListFragment.this.messageListView != null) {
                    MessageView messageView;
                    for (int i = 0; i < MessageListFragment.this.messageListView.getChildCount(); i++) {
                        View child = MessageListFragment.this.messageListView.getChildAt(i);
                        // Null children and children that are not MessageView instances are
                        // skipped.
                        if (!(child == null || !(child instanceof MessageView))) {
                            messageView = (MessageView) child;
                            messageView.updateAttachments(attachmentKey);
                        }
                    }
                }
            }
        }
    }

    // Dispatches app broadcasts by action: wallpaper, editor text, message list changes for this
    // thread, and group updates.
    private class UpdateReceiver extends BroadcastReceiver {
        private UpdateReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to 0, so a broadcast without a thread id matches only a conversation whose
            // thread id is 0.
            long updateId = intent.getLongExtra("thread_id", 0);
            if (action != null && action.equals("com.zenmevia.android.lib.INTENT_WALLPAPER_UPDATED")) {
                MessageListFragment.this.setBackgroundWallpaper(false);
            } else if (action != null && action.equals("com.zenmevia.android.lib.EDITOR_SET_TEXT")) {
                MessageListFragment.this.editor.setText(intent.getStringExtra("text"));
            } else if (("com.zenmevia.android.lib.MESSAGE_LIST_RELOAD".equals(action) || "com.zenmevia.android.lib.MESSAGE_LIST_UPDATE".equals(action) || "com.zenmevia.android.lib.MESSAGE_RECEIVED".equals(action) || "com.zenmevia.android.lib.MESSAGE_SENT".equals(action) || "com.zenmevia.android.lib.MESSAGE_DELETE".equals(action) || "com.zenmevia.android.lib.MESSAGE_DELIVERED".equals(action)) && MessageListFragment.this.conversation.getThreadId() == updateId) {
                // When the whole thread is gone and no draft is held, the host activity is
                // finished and nothing else runs; with a draft present it falls through to the
                // reload logic.
                if ("com.zenmevia.android.lib.MESSAGE_DELETE".equals(action) && MessageListFragment.this.draftMessage == null && intent.hasExtra("thread_deleted")) {
                    Activity activity = MessageListFragment.this.getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    return;
                }
                // A received message raises the flag, so the next setConversationRead call marks
                // the thread read even if the unread count was not refreshed yet.
                if ("com.zenmevia.android.lib.MESSAGE_RECEIVED".equals(action)) {
                    MessageListFragment.this.setConversationRead = true;
                }
                // With no window focus or while paused, only the reload flag is set; the read flag
                // stays raised until setConversationRead runs again.
                if (!MessageListFragment.this.getActivity().hasWindowFocus() || MessageListFragment.this.paused) {
                    MessageListFragment.this.messageListNeedsReload = true;
                } else {
                    MessageListFragment.this.setConversationRead();
                    MessageListFragment.this.messageListView.reload();
                }
            } else if (action != null && action.equals("com.zenmevia.android.lib.INTENT_GROUPS_UPDATED") && MessageListFragment.this.groupId > 0) {
                if (GroupsUtil.getGroup(context, MessageListFragment.this.groupId) != null) {
                    MessageListFragment.this.updateTitle();
                }
            }
        }
    }

    // Resets the draft attachments and then reruns onAttachmentsUpdated so the slots, the counter
    // and the menu all reflect an empty set.
    private void clearAttachments() {
        MessageUtil.handleSignature(this.editor, false);
        this.attachmentHandler.clear();
        onAttachmentsUpdated(null);
    }

    // Returns true when back was used to close an open search, in which case the host should not
    // handle back itself; otherwise returns false and changes nothing.
    public boolean backPressed() {
        if (this.search != null && !this.search.isIconified()) {
            getMessageListView().setFilterEnabled(false);
            getMessageListView().reload();
            clearFilters();
            // 0 is SHOW_AS_ACTION_NEVER, undoing the ALWAYS set when search was opened from the
            // menu.
            this.searchMenuItem.setShowAsAction(0);
            this.search.onActionViewCollapsed();
            return true;
        }
        return false;
    }

    // Runs from the send manager's queued callback. A null message does nothing; otherwise the
    // list, draft, carrier choice and listener are updated in that order.
    private void messageQueued(SmsMmsMessage message, Conversation conversation, int targetCarrierId, boolean targetCarrierSet) {
        if (message != null) {
            // The list and attachment views are touched only while attached to an activity; draft
            // storage below still runs when detached.
            if (getActivity() != null) {
                getMessageListView().addNewMessage(message);
                clearAttachments();
            }
            // Timestamp 0 means the draft is no longer scheduled: with no attachments left and
            // text that MessageUtil.isDraft rejects, the stored draft is deleted, otherwise it is
            // saved unscheduled.
            storeDraftMessage(false, true, 0);
            // The carrier is remembered for the conversation only if the user changed the routing
            // choice.
            if (targetCarrierSet) {
                RoutingUtil.saveCarrier(getContext(), conversation, targetCarrierId);
            }
            if (this.eventListener != null) {
                this.eventListener.onMessageQueued();
            }
        }
    }

    // The bundle keys here must match those read in onCreate; conversation_indicator_count is also
    // rewritten later by updateConversationIndicator.
    public static MessageListFragment newInstance(long threadId, boolean actionModeEnabled, boolean showToolbar, boolean showSpacer, int conversationIndicatorCount) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putLong("threadId", threadId);
        args.putBoolean("actionModeEnabled", actionModeEnabled);
        args.putBoolean("show_toolbar", showToolbar);
        args.putBoolean("show_spacer", showSpacer);
        args.putInt("conversation_indicator_count", conversationIndicatorCount);
        fragment.setArguments(args);
        return fragment;
    }

    // Disables the send button first, so repeated taps are ignored. Every path that does not queue
    // a message re-enables it at the end; a successful queue re-enables it in the queued callback
    // instead. ignoreInvalid is true only when the user confirmed sending to a mixed recipient
    // list.
    private void sendMessage(boolean ignoreInvalid) {
        if (this.sendButton.isEnabled()) {
            this.sendButton.setEnabled(false);
            if (!this.smsCharCounter.isMessageTooLong()) {
                boolean isInvalid = false;
                boolean isValid = false;
                // Sorts the recipients into allowed and not allowed, and stops early once both
                // kinds are seen; for valid, invalid, valid it stops after the second recipient.
                Iterator<Contact> iterator = this.conversation.getRecipients().iterator();
                while (iterator.hasNext()) {
                    // The second argument is true when the routing carrier is the FRIENDS
                    // connector, which changes which numbers are accepted.
                    if (I18n.isMsisdnAllowed(iterator.next().getNumber(), this.rbl.getCarrier() == SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId)) {
                        isValid = true;
                    } else {
                        isInvalid = true;
                    }
                    if (isValid && isInvalid) {
                        break;
                    }
                }
                // Mixed recipients open a dialog whose Send button calls back with ignoreInvalid
                // true; if none are valid, only an information dialog is shown and nothing is
                // sent.
                if (!ignoreInvalid && isInvalid) {
                    AlertDialog.Builder builder;
                    if (isValid) {
                        builder = AlertUtil.createThemedDialog(getActivity(), R.string.alert_sending_title, R.string.alert_recipients_invalid_text, true);
                        builder.setPositiveButton(R.string.button_send_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MessageListFragment.this.sendMessage(true);
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.show();
                    } else {
                        builder = AlertUtil.createThemedDialog(getActivity(), R.string.alert_sending_title, R.string.alert_recipients_no_valid_text, true);
                        builder.setPositiveButton(android.R.string.yes, null);
                        builder.show();
                    }
                } else if (App.isDefaultSmsApp(getActivity(), true)) {
                    int targetCarrierId;
                    String text = this.editor.getText() == null ? "" : this.editor.getText().toString();
                    ContactList recipientList = this.conversation.getRecipients();
                    // A typing-stopped notice goes out only for single-recipient threads, the same
                    // case in which typing events are sent.
                    if (recipientList.size() == 1) {
                        Contact c = recipientList.get(0);
                        if (c != null) {
                            TypingCache.getInstance().notifyMessageSent(c.getNumber());
                        }
                    }
                    targetCarrierId = this.rbl.getCarrier();
                    // Switch to group MMS if the conversation started as one
                    if (recipientList.size() > 1 && targetCarrierId == SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId) {
                        // Only the newest message of the thread is read (limit 1); if its loaded
                        // MMS address is a group address, the mobile carrier is replaced by its
                        // MMS variant. Any exception keeps the plain mobile carrier.
                        try {
                            List<SmsMmsMessage> lastMessages = MessageManager.getMessages(getActivity(), this.conversation.getThreadId(), 1);
                            if (lastMessages != null && lastMessages.size() > 0) {
                                SmsMmsMessage firstMessage = lastMessages.get(0);
                                MessageManager.loadMmsDetails(getActivity(), firstMessage);
                                if (MessageUtil.isGroupMms(firstMessage.getAddress())) {
                                    targetCarrierId = SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_MMS.carrierId;
                                }
                            }
                        } catch (Exception e) {
                            logger.info("unable to get info if first message was a group chat");
                        }
                    }
                    // Captured as finals for the queued listener. carrierSet records whether the
                    // user changed the routing at send time, and the conversation is captured so
                    // the carrier is saved for the thread that was sent.
                    final int carrierId = targetCarrierId;
                    final boolean carrierSet = this.rbl.isModified();
                    final Conversation targetConversation = this.conversation;
                    boolean hasAttachments = this.attachmentHandler.hasAttachments();
                    // A location attachment is sent as a link in the text, so it does not count as
                    // an attachment for the send manager.
                    final boolean isLocation = isAttachmentTypeLocation();
                    if (isLocation) {
                        hasAttachments = false;
                    }
                    long messageTimestamp = System.currentTimeMillis();
                    // A draft dated in the future makes this a scheduled send at that date; a past
                    // date or no draft sends now. For example, a draft dated one hour ahead yields
                    // that timestamp.
                    if (!(this.draftMessage == null || this.draftMessage.getDate() <= System.currentTimeMillis())) {
                        messageTimestamp = this.draftMessage.getDate();
                    }
                    long scheduledTimestamp = messageTimestamp;
                    // Runs once the send manager has queued the message: removes a sent location
                    // attachment, updates the list and draft, dismisses the progress dialog,
                    // re-enables sending and ends any open action mode.
                    SendManager.OnMessageQueuedListener queuedListener = new SendManager.OnMessageQueuedListener() {
                        public void onMessageQueued(SmsMmsMessage message) {
                            // The location attachment is deleted only now because its URI was
                            // already copied into the queued text.
                            if (isLocation) {
                                MessageListFragment.this.attachmentHandler.deleteAllAttachments();
                                MessageListFragment.this.clearAttachments();
                            }
                            MessageListFragment.this.messageQueued(message, targetConversation, carrierId, carrierSet);
                            if (MessageListFragment.this.attachmentProgress != null) {
                                try {
                                    MessageListFragment.this.attachmentProgress.dismiss();
                                } catch (Exception e) {
                                    if (MessageListFragment.logger.isDebugEnabled()) {
                                        MessageListFragment.logger.debug("Couldn't dismiss progress: " + e.toString());
                                    }
                                }
                            }
                            MessageListFragment.this.sendButton.setEnabled(true);
                            IcsUtil.ContextualActionListener contextualActionListener = MessageListFragment.this.messageListView.getContextualActionListener();
                            if (contextualActionListener != null) {
                                ActionMode actionMode = contextualActionListener.getActionMode();
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }
                        }
                    };
                    // Attachment sends show a progress dialog that cannot be cancelled; if
                    // queueMessage returns true, the callback dismisses it, and if it returns
                    // false it is dismissed here and the button re-enabled below.
                    if (hasAttachments) {
                        this.attachmentProgress = ProgressDialog.show(getActivity(), null, getString(R.string.progress_sms_sending_text), true, false);
                        if (this.sendManager.queueMessage(text, this.conversation, carrierId, this.attachmentHandler.getDraftAttachment(), this.attachmentHandler.getAttachments(), queuedListener, scheduledTimestamp)) {
                            return;
                        }
                        this.attachmentProgress.dismiss();
                    } else {
                        this.attachmentProgress = null;
                        // No text and no location means there is nothing to send, so the button is
                        // re-enabled at once.
                        if (text.length() == 0 && !isLocation) {
                            this.sendButton.setEnabled(true);
                            return;
                        } else if (isLocation) {
                            // The first attachment's data URI is appended after a space, so "Meet
                            // here" becomes "Meet here " followed by the URI, and empty text
                            // becomes the URI alone.
                            MultimediaAttachmentPart part = this.attachmentHandler.getAttachmentAt(0);
                            if (text.length() > 0) {
                                text = text + " " + part.getDataUri().toString();
                            } else {
                                text = part.getDataUri().toString();
                            }
                            if (this.sendManager.queueMessage(text, this.conversation, carrierId, null, null, queuedListener, scheduledTimestamp)) {
                                return;
                            }
                        } else if (this.sendManager.queueMessage(text, this.conversation, carrierId, null, null, queuedListener, scheduledTimestamp)) {
                            return;
                        }
                    }
                }
            }
            this.sendButton.setEnabled(true);
        }
    }

    // Decodes the wallpaper file from the wallpaper folder, then from the cache directory, and on
    // success applies it and returns. If wallpaper is off or nothing decodes, every background is
    // reset. The first exception triggers a GC request and one retry with isRetry true; a second
    // failure is logged.
    private void setBackgroundWallpaper(boolean isRetry) {
        if (this.preferences.isWallpaperActivated()) {
            // The old bitmap is recycled before decoding so two full wallpapers are not held at
            // once.
            if (this.wallpaperBitmap != null) {
                this.wallpaperBitmap.recycle();
            }
            try {
                this.wallpaperBitmap = BitmapFactory.decodeFile(Uri.fromFile(new File(CropImageActivity.WALLPAPER_FOLDER.getPath(), getResources().getString(R.string.wallpaper_file))).getPath());
                if (this.wallpaperBitmap == null && getActivity().getCacheDir() != null) {
                    this.wallpaperBitmap = BitmapFactory.decodeFile(Uri.fromFile(new File(getActivity().getCacheDir().getAbsolutePath() + File.separator + getResources().getString(R.string.wallpaper_file))).getPath());
                }
                // Only this success path returns early; all other outcomes reach the reset code
                // below.
                if (this.wallpaperBitmap != null) {
                    BackgroundBitmapDrawable wallpaperDrawable = new BackgroundBitmapDrawable(getResources(), this.wallpaperBitmap);
                    this.messageContainer.setBackgroundDrawable(wallpaperDrawable);
                    this.composeContainer.setBackgroundColor(getResources().getColor(R.color.window_background_color));
                    this.messageListView.setWallpaperEnabled(true);
                    return;
                }
            } catch (Exception e) {
                if (isRetry) {
                    logger.error("Wallpaper out of memory: " + e.toString());
                } else {
                    System.gc();
                    setBackgroundWallpaper(true);
                }
            }
        }
        this.composeContainer.setBackgroundDrawable(null);
        this.spacerCompose.setBackgroundDrawable(null);
        this.messageContainer.setBackgroundDrawable(null);
        // Without wallpaper, bubble mode uses the message list background colour and other modes
        // use the window colour.
        this.messageContainer.setBackgroundColor(getResources().getColor(this.useBubble ? R.color.message_list_background_color : R.color.window_background_color));
        this.messageListView.setWallpaperEnabled(false);
        if (this.wallpaperBitmap != null) {
            this.wallpaperBitmap.recycle();
        }
    }

    // Starts 10 percent of the indicator's width to the left and animates to 0; for a width of 200
    // px it starts at -20. Runs only when the indicator is GONE (8) and no slide-out is active.
    private void slideInConversationIndicator() {
        if (this.conversationIndicator != null && this.conversationIndicator.getVisibility() == 8 && !this.conversationIndicatorAnimationActive) {
            this.conversationIndicator.setTranslationX(this.conversationIndicator.getWidth() * -0.1f);
            this.conversationIndicator.animate().translationX(0.0f).start();
            this.conversationIndicator.setVisibility(0);
        }
    }

    // Marks the slide-out active and animates to -10 percent of the width; the end listener set in
    // onCreateView sees the negative offset, hides the view and clears the flag.
    private void slideOutConversationIndicator() {
        if (this.conversationIndicator != null && this.conversationIndicator.getVisibility() == 0 && !this.conversationIndicatorAnimationActive) {
            this.conversationIndicatorAnimationActive = true;
            this.conversationIndicator.animate().translationX(this.conversationIndicator.getWidth() * -0.1f).start();
        }
    }

    // 0 is View.VISIBLE; a null panel counts as hidden.
    public boolean isComposePanelVisible() {
        return this.composePanelView != null && this.composePanelView.getVisibility() == 0;
    }

    // Keeps the schedule of an existing future-dated draft and passes 0 otherwise, so pausing does
    // not drop a schedule.
    private void storeDraftMessage(boolean saveDraft, boolean updateThread) {
        long scheduledTimestamp = 0;
        if (!(this.draftMessage == null || this.draftMessage.getDate() <= System.currentTimeMillis())) {
            scheduledTimestamp = this.draftMessage.getDate();
        }
        storeDraftMessage(saveDraft, updateThread, scheduledTimestamp);
    }

    // Deletes the stored draft when there are no attachments, MessageUtil.isDraft rejects the text
    // and no future timestamp is given; otherwise saves text, attachments and timestamp. Either
    // way the send button's scheduled style is refreshed. Nothing happens before the editor
    // exists.
    private void storeDraftMessage(boolean saveDraft, boolean updateThread, long scheduledTimestamp) {
        if (this.editor != null) {
            String text = this.editor.getText() == null ? "" : this.editor.getText().toString();
            if (!this.attachmentHandler.hasAttachments() && !MessageUtil.isDraft(text) && scheduledTimestamp <= 0) {
                if (this.draftMessage != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("delete draft");
                    }
                    // After deleting, a conversation-list update broadcast limited to this app's
                    // package lets the list drop the draft preview.
                    MessageManager.deleteMessage(getContext(), this.draftMessage, updateThread, false);
                    Intent updateIntent = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
                    updateIntent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(updateIntent);
                    this.draftMessage = null;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("save draft");
                }
                // Thread id 0 means no thread exists yet; one is resolved from the recipient ids
                // before saving, so the draft and its attachments are stored against a real
                // thread.
                if (this.conversation.getThreadId() == 0) {
                    this.conversation.setThreadId(MessageManager.getThreadIdFromCanonicalAddresses(getContext(), this.conversation.getRecipientIds()));
                    this.attachmentHandler.setConversationId(this.conversation.getThreadId());
                }
                if (this.attachmentHandler.hasAttachments()) {
                    this.attachmentHandler.save();
                }
                // The returned message becomes the new draft, so later saves update it rather than
                // adding another.
                this.draftMessage = MessageUtil.saveDraftMessage(getContext(), this.draftMessage, text, getNumbers(), this.conversation.getThreadId(), saveDraft, scheduledTimestamp);
            }
            updateScheduleSendButton();
        }
    }

    // Returns null when there is no conversation or recipient list; recipients without a number
    // are skipped, so the array can be shorter than the recipient list.
    private String[] getNumbers() {
        if (this.conversation == null || this.conversation.getRecipients() == null) {
            return null;
        }
        List<String> numbers = new ArrayList<>();
        Iterator<Contact> iterator = this.conversation.getRecipients().iterator();
        while (iterator.hasNext()) {
            Contact recipient = iterator.next();
            if (recipient.getNumber() != null) {
                numbers.add(recipient.getNumber());
            }
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    // Builds the list of allowed numbers for the routing listener, detects group chats, shows the
    // compose container only when the user can send, loads the draft if it is shown, and then
    // refreshes the send button, title and menu.
    private void updateConversation() {
        int i;
        boolean validRecipientFound = false;
        int recipientCount = this.conversation.getRecipients().size();
        List<String> recipients = new ArrayList<>();
        Iterator<Contact> iterator = this.conversation.getRecipients().iterator();
        while (iterator.hasNext()) {
            Contact recipient = iterator.next();
            String number = recipient.getNumber();
            if (number != null) {
                // Numbers outside the allowed set are accepted only for a single recipient when
                // routing is not SIM only.
                if (I18n.isMsisdnAllowed(number, recipientCount == 1 && !RoutingButtonListener.SIM_ONLY)) {
                    recipients.add(number);
                    validRecipientFound = true;
                } else if (recipientCount == 1 && (number.contains(";") || number.contains(":"))) {
                    if (MessageUtil.fixCanonicalAddress(getActivity(), this.conversation)) {
                        recipients.add(this.conversation.getRecipients().get(0).getNumber());
                        validRecipientFound = true;
                    }
                }
            }
        }
        this.rbl.updateNumbers(recipients);
        // Only the first recipient decides group chat status, and these flags are only ever set
        // here, not cleared.
        Contact c = this.conversation.getRecipients().get(0);
        if (App.getContactManager().isAddressGroupChat(c.getNumber())) {
            this.isGroupChat = true;
            this.groupId = App.getContactManager().getGroupId(c.getNumber());
            this.isGroupMember = GroupsUtil.getGroup(App.getContext(), this.groupId) != null;
        }
        // Group chats show the composer only to members; other threads show it only if at least
        // one allowed number was found.
        if (this.composePanelView != null) {
            if (this.isGroupChat) {
                View view = this.composeContainer;
                if (this.isGroupMember) {
                    i = 0;
                } else {
                    i = 8;
                }
                view.setVisibility(i);
            } else {
                View view2 = this.composeContainer;
                if (validRecipientFound) {
                    i = 0;
                } else {
                    i = 8;
                }
                view2.setVisibility(i);
            }
            // The draft is loaded only when the composer is visible, so threads the user cannot
            // write to do not load draft text.
            if (this.composeContainer.getVisibility() == 0) {
                readDraftMessage();
            }
        }
        updateScheduleSendButton();
        updateTitle();
        updateOptionsMenu();
    }

    // Runs only with the toolbar shown and an activity attached; it refreshes menu item
    // visibility, titles, icon tints and the search view theme.
    private void updateOptionsMenu() {
        Activity activity = getActivity();
        if (this.toolbar != null && activity != null) {
            String address;
            String name;
            MenuItem item = this.toolbar.getMenu().findItem(R.id.menu_attach_location);
            // The location item is hidden as soon as any attachment exists and shown again when
            // none remain.
            if (item == null || !this.attachmentHandler.hasAttachments()) {
                if (item != null) {
                    item.setVisible(true);
                }
            } else {
                item.setVisible(false);
            }
            MenuItem credit = this.toolbar.getMenu().findItem(R.id.credit);
            if (credit != null) {
                credit.setVisible(SmsConnectorsCache.hasConnectorWithBalance());
            }
            // A name and address exist only for exactly one recipient with a number; the address
            // stays null unless the number is allowed, and is then normalised.
            if (this.conversation == null || this.conversation.getRecipients() == null || this.conversation.getRecipients().size() != 1 || this.conversation.getRecipients().get(0).getNumber() == null) {
                address = null;
                name = null;
            } else {
                Contact c = this.conversation.getRecipients().get(0);
                name = c.getName();
                if (I18n.isMsisdnAllowed(c.getNumber(), false)) {
                    address = I18n.normalizeMsisdn(c.getNumber());
                } else {
                    address = null;
                }
            }
            MenuItem attachmentItem = this.toolbar.getMenu().findItem(R.id.attachment);
            if (attachmentItem != null) {
                MenuItem addImage = this.toolbar.getMenu().findItem(R.id.menu_attach_image);
                MenuItem takePhoto = this.toolbar.getMenu().findItem(R.id.menu_take_photo);
                MenuItem addFile = this.toolbar.getMenu().findItem(R.id.menu_attach_file);
                MenuItem attachLocation = this.toolbar.getMenu().findItem(R.id.menu_attach_location);
                if (ThemePreferences.getActiveTheme(activity).contentEquals("1")) {
                    addImage.setIcon(ThemeUtil.getTintDrawable(activity, addImage.getIcon(), R.color.menu_item_dark_color, true));
                    takePhoto.setIcon(ThemeUtil.getTintDrawable(activity, takePhoto.getIcon(), R.color.menu_item_dark_color, true));
                    addFile.setIcon(ThemeUtil.getTintDrawable(activity, addFile.getIcon(), R.color.menu_item_dark_color, true));
                    attachLocation.setIcon(ThemeUtil.getTintDrawable(activity, attachLocation.getIcon(), R.color.menu_item_dark_color, true));
                } else {
                    addImage.setIcon(ThemeUtil.getTintDrawable(activity, addImage.getIcon(), R.color.menu_item_light_color, true));
                    takePhoto.setIcon(ThemeUtil.getTintDrawable(activity, takePhoto.getIcon(), R.color.menu_item_light_color, true));
                    addFile.setIcon(ThemeUtil.getTintDrawable(activity, addFile.getIcon(), R.color.menu_item_light_color, true));
                    attachLocation.setIcon(ThemeUtil.getTintDrawable(activity, attachLocation.getIcon(), R.color.menu_item_light_color, true));
                }
                // A location attachment hides the attach menu entirely; otherwise it is shown
                // while the composer is visible and fewer than four slots are used, for example
                // shown at 3 attachments and hidden at 4.
                if (isAttachmentTypeLocation()) {
                    attachmentItem.setVisible(false);
                } else {
                    attachmentItem.setVisible(isComposePanelVisible() && this.attachmentHandler.getAttachmentCount() < this.attViews.length);
                }
            }
            MenuItem inviteFriends = this.toolbar.getMenu().findItem(R.id.inviteFriends);
            if (inviteFriends != null) {
                // Invite is offered only for a valid single address that is not already an
                // available friend.
                inviteFriends.setVisible(isComposePanelVisible() && address != null && I18n.isMsisdnValid(address) && !FriendsCache.isFriendAvailable(address));
            }
            MenuItem call = this.toolbar.getMenu().findItem(R.id.call);
            if (call != null) {
                // Calling is offered for a single address, but not in group chats.
                call.setVisible(isComposePanelVisible() && address != null && !this.isGroupChat);
            }
            if (!(name == null || inviteFriends == null)) {
                inviteFriends.setTitle(getString(R.string.menu_invite_friends, name));
            }
            ThemeUtil.themeSearchView(activity, this.search);
        }
    }

    // A draft dated in the future marks the button as scheduled; no draft or a past date clears
    // that mark.
    private void updateScheduleSendButton() {
        if (this.draftMessage != null && this.draftMessage.getDate() > System.currentTimeMillis()) {
            this.sendButton.setScheduled(true);
        } else {
            this.sendButton.setScheduled(false);
        }
    }

    // Also stores the resolved contact, which the people options handler reads later.
    private void updateTitle() {
        if (this.toolbar != null) {
            this.contact = App.getContactManager().getContact(this.conversation.getRecipients());
            this.toolbar.setTitle(this.contact.getName());
        }
    }

    // Returns true for every id, whether or not this method handles it.
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        String title;
        if (itemId == R.id.conversations) {
            startActivity(App.getIntentConversationList(getActivity()));
        } else if (itemId == android.R.id.home) {
            // Home finishes the current activity and then opens the conversation list.
            getActivity().finish();
            startActivity(App.getIntentConversationList(getActivity()));
        } else if (itemId == R.id.deleteThread) {
            // Members of a server group delete through GroupsUtil; the completion is posted to a
            // Handler created here so the listener runs on this thread.
            if (this.isGroupChat && this.isGroupMember) {
                final Handler handler = new Handler();
                GroupsUtil.showDeleteThreadDialog(getActivity(), this.groupId, this.conversation, new GroupsUtil.CompleteListener() {
                    public void onComplete() {
                        handler.post(new Runnable() {
                            public void run() {
                                if (MessageListFragment.this.eventListener != null) {
                                    MessageListFragment.this.eventListener.onConversationDeleted();
                                }
                            }
                        });
                    }
                });
            } else {
                AlertDialog.Builder builder = AlertUtil.createThemedDialog(getActivity(), R.string.dialog_delete_title, R.string.dialog_delete_thread_text, true);
                builder.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog can be cancelled by the user; the deletion itself
                        // runs on a new thread.
                        final ProgressDialog progress = ProgressDialog.show(MessageListFragment.this.getActivity(), null, MessageListFragment.this.getString(R.string.progress_thread_deleting_text), true, true);
                        new Thread() {
                            public void run() {
                                MessageManager.deleteConversation(MessageListFragment.this.getActivity(), MessageListFragment.this.conversation.getThreadId(), true);
                                progress.dismiss();
                                if (MessageListFragment.this.eventListener != null) {
                                    MessageListFragment.this.eventListener.onConversationDeleted();
                                }
                            }
                        }.start();
                    }
                });
                builder.setNegativeButton(R.string.button_cancel_text, null);
                builder.show();
            }
        } else if (itemId == R.id.credit) {
            CreditUtil.showCredit(getActivity());
        } else if (itemId == R.id.search) {
            // 2 is SHOW_AS_ACTION_ALWAYS, keeping search pinned while it is expanded; backPressed
            // and the close listener set it back to 0.
            menuItem.setShowAsAction(2);
            ((SearchView) menuItem.getActionView()).setIconified(false);
        } else if (itemId == R.id.inviteFriends) {
            try {
                // A failure to show the invite dialog is only logged at debug level.
                new InviteFriendDialog(getActivity(), this.conversation.getRecipients().get(0)).show();
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Couldn't display InviteFriendDialog" + e.toString());
                }
            }
        } else if (itemId == R.id.call) {
            try {
                startActivity(App.getIntentContactCall(this.conversation.getRecipients().get(0)));
            } catch (Exception e2) {
                logger.warn("Couldn't start activity for dial intent: " + e2.toString());
            }
        } else if (itemId == R.id.menu_attach_image) {
            getAttachmentHandler().attachImage();
        } else if (itemId == R.id.menu_take_photo) {
            getAttachmentHandler().takePhoto();
        } else if (itemId == R.id.menu_attach_file) {
            getAttachmentHandler().attachFile();
        } else if (itemId == R.id.menu_attach_location) {
            getAttachmentHandler().attachLocation();
        } else if (itemId == R.id.schedule_message) {
            Intent intent = new Intent(getActivity(), ScheduleActivity.class);
            // An existing future schedule date is passed to the picker; the chosen date comes back
            // through request code 444 in onActivityResult.
            if (!(getDraftMessage() == null || getDraftMessage().getDate() <= System.currentTimeMillis())) {
                intent.putExtra("schedule_date", getDraftMessage().getDate());
            }
            startActivityForResult(intent, 444);
        } else if (itemId == R.id.peopleOptions) {
            // Chooses among three sheets: a group MMS lists its recipients, a plain contact shows
            // itself, and a server group fetches its members first.
            boolean isGroupMms = MessageUtil.isGroupMms(this.conversation.getRecipients().getNumbers());
            if (getActivity() instanceof RingtonePreferences.RingtonePickerListener) {
                this.listener = (RingtonePreferences.RingtonePickerListener) getActivity();
            }
            if (this.contact == null || !this.contact.isGroupChat() || isGroupMms) {
                if (isGroupMms) {
                    // One normalised number per recipient, in the recipient list's order.
                    this.msisdns = new long[this.conversation.getRecipients().size()];
                    Iterator<Contact> iterator = this.conversation.getRecipients().iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        Contact recipient = iterator.next();
                        this.msisdns[index] = I18n.normalizeMsisdnApi(recipient.getNumber());
                        index++;
                    }
                    title = MessageViewUtil.replaceNumbersWithContacts(getActivity(), this.conversation.getRecipients().getNumbers(), false);
                    // Numbers in the title are replaced with contact names, and ';' separators
                    // become ", ".
                    this.bottomSheet = ContactBottomSheet.showContactBottomSheet(getActivity(), null, this.msisdns, title.replace(";", ", "), this.listener);
                } else if (this.contact != null) {
                    this.bottomSheet = ContactBottomSheet.showContactBottomSheet(getActivity(), this.contact, null, this.contact.getName(), this.listener);
                }
            } else {
                // A progress dialog stays up while the GetGroupUsers task runs; onPostExecute
                // dismisses it and either shows the member sheet or, when the response holds no
                // numbers, an alert.
                final ProgressDialog loading = ProgressDialog.show(getActivity(), null, getString(R.string.progress_load_contacts), true);
                loading.show();
                new GroupsUtil.GetGroupUsers(App.getContactManager().getGroupId(this.contact.getNumber())) {
                    protected void onPostExecute(GroupGetUsersResponse result) {
                        try {
                            loading.dismiss();
                        } catch (Exception e) {
                            if (MessageListFragment.logger.isDebugEnabled()) {
                                MessageListFragment.logger.debug("Couldn't dismiss dialog: " + e.toString());
                            }
                        }
                        MessageListFragment.this.msisdns = result.getMsisdns();
                        if (MessageListFragment.this.msisdns != null) {
                            MessageListFragment.this.bottomSheet = ContactBottomSheet.showContactBottomSheet(MessageListFragment.this.getActivity(), MessageListFragment.this.contact, MessageListFragment.this.msisdns, MessageListFragment.this.contact.getName(), MessageListFragment.this.listener);
                            return;
                        }
                        new AlertDialog.Builder(MessageListFragment.this.getActivity()).setNegativeButton(R.string.button_cancel_text, null).setMessage(R.string.alert_user_no_group_user).show();
                    }
                }.execute(new Void[0]);
            }
        }
        return true;
    }

    // Loads the conversation only once and caches it. When it exists, it also marks it read and
    // binds the attachment handler to it; a null result makes onCreateView close the fragment.
    private Conversation loadConversation() {
        if (this.conversation == null) {
            this.conversation = MessageManager.getConversation(App.getContext(), this.threadId, true);
        }
        if (this.conversation != null) {
            setConversationRead();
            this.attachmentHandler.setConversationId(this.conversation);
        }
        return this.conversation;
    }

    // Marks the thread read in the background when the received flag is raised or the conversation
    // has unread messages. The flag is cleared before the task starts, so a second call in the
    // meantime does not repeat the work unless new messages arrive.
    public void setConversationRead() {
        // Taken before the task starts; getContext falls back to the application context when
        // detached, so the background work still has a context.
        final Context c = getContext();
        if (this.conversation == null) {
            return;
        }
        if (this.setConversationRead || this.conversation.hasUnreadMessages()) {
            this.setConversationRead = false;
            new AsyncTask<Conversation, Void, Void>() {
                protected Void doInBackground(Conversation... params) {
                    MessageManager.setConversationRead(c, params[0].getThreadId());
                    params[0].setHasUnreadMessages(false);
                    params[0].setUnreadMessageCount(0);
                    MessageNotification.updateNotificationSafe(c);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    if (MessageListFragment.this.eventListener != null) {
                        MessageListFragment.this.eventListener.onConversationRead();
                    }
                    super.onPostExecute(result);
                }
            }.execute(new Conversation[]{this.conversation});
        }
    }

    // Injection must precede any use of the injected fields; the arguments bundle set by
    // newInstance is read back here.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerApp.getApplicationGraph().inject(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.threadId = arguments.getLong("threadId");
            this.actionModeEnabled = arguments.getBoolean("actionModeEnabled");
            this.showToolbar = arguments.getBoolean("show_toolbar");
            this.showSpacer = arguments.getBoolean("show_spacer");
            this.conversationIndicatorCount = arguments.getInt("conversation_indicator_count", 0);
        }
    }

    // Only an attachment slot that holds an attachment gets the attachment menu, with the slot
    // index as the group id; a location attachment offers remove only. Any other view falls back
    // to the default menu.
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Bounded by both the four slots and the attachment count, so empty slots never match.
        for (int i = 0; i < this.attViews.length && i < this.attachmentHandler.getAttachmentCount(); i++) {
            if (view.equals(this.attViews[i])) {
                menu.setHeaderTitle(getString(R.string.add_attachment));
                if (!isAttachmentTypeLocation()) {
                    menu.add(i, 20, 0, getString(R.string.multimedia_draft_option_show_details));
                    menu.add(i, 21, 0, getString(R.string.multimedia_draft_option_open));
                }
                menu.add(i, 22, 0, getString(R.string.multimedia_draft_option_remove));
                return;
            }
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    // Ids below 20 belong to other menus and are left unhandled; the group id carries the slot
    // index that onCreateContextMenu set.
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() < 20) {
            return false;
        }
        switch (item.getItemId()) {
            case 20:
                this.attachmentHandler.showDetails(item.getGroupId());
                return true;
            case 21:
                this.attachmentHandler.openAttachment(item.getGroupId());
                return true;
            case 22:
                this.attachmentHandler.deleteAttachment(item.getGroupId());
                return true;
            default:
                return false;
        }
    }

    // Loads attachment drafts, then clears the draft and editor before asking MessageManager for
    // the thread's draft messages. Each delivered entry replaces the draft and editor text, so
    // with several entries the last one stays.
    public void readDraftMessage() {
        this.attachmentHandler.loadDraftMessage();
        this.draftMessage = null;
        if (this.editor != null) {
            this.editor.setText("");
        }
        MessageManager.getDraftMessages(getContext(), this.threadId, new EntryListener<SmsMmsMessage>() {
            public void onEntry(SmsMmsMessage e) {
                MessageListFragment.this.draftMessage = e;
                // Emoji spans are added before the text is set, and the cursor is moved to the
                // end.
                MessageListFragment.this.editor.setText(EmojiParser.addEmojiSpans(MessageListFragment.this.getContext(), new SpannableStringBuilder(e.getBody())));
                MessageListFragment.this.editor.setSelection(MessageListFragment.this.editor.getText().length());
                MessageListFragment.this.updateScheduleSendButton();
            }
        });
    }

    // Only the first attachment's type decides this, so a location counts only when it is in slot
    // 0.
    public boolean isAttachmentTypeLocation() {
        return this.attachmentHandler != null && this.attachmentHandler.hasAttachments() && this.attachmentHandler.getAttachmentAt(0) != null && this.attachmentHandler.getAttachmentAt(0).getType() == AttachmentType.LOCATION;
    }

    // Replaces the current draft attachments: a positive message id copies that message's parts,
    // otherwise the given paths are added. Text is set, with the cursor at the end, only when
    // non-empty, so an empty text keeps what the editor already holds.
    public void resendMessage(long messageId, ArrayList<String> attachmentPaths, boolean fromPicker, String text) {
        if (this.attachmentHandler != null && this.attachmentHandler.getAttachmentCount() > 0) {
            this.attachmentHandler.clear();
        }
        if (messageId > 0) {
            this.attachmentHandler.addAttachmentParts(getActivity(), messageId);
        } else if (attachmentPaths != null) {
            this.attachmentHandler.addAttachmentParts(getActivity(), fromPicker, attachmentPaths.toArray(new String[attachmentPaths.size()]));
        }
        if (text != null && text.length() > 0) {
            this.editor.setText(text);
            this.editor.setSelection(text.length());
        }
    }

    public View getSpacer() {
        return this.spacer;
    }

    public View getSpacerCompose() {
        return this.spacerCompose;
    }

    public View getSpacerContent() {
        return this.spacerContent;
    }

    public SmsMmsMessage getDraftMessage() {
        return this.draftMessage;
    }

    // A positive count updates the badge and slides the indicator in; 0 or less slides it out. The
    // count is written back into the arguments bundle, which onCreate reads when the fragment is
    // recreated.
    public void updateConversationIndicator(int conversationIndicatorCount) {
        if (this.conversationIndicatorText != null && this.conversationIndicator != null) {
            if (conversationIndicatorCount > 0) {
                this.conversationIndicatorText.setText(String.valueOf(conversationIndicatorCount));
                slideInConversationIndicator();
            } else {
                slideOutConversationIndicator();
            }
            Bundle arguments = getArguments();
            if (arguments != null) {
                arguments.putInt("conversation_indicator_count", conversationIndicatorCount);
            }
        }
    }

    public ImeCloseEditText getEditor() {
        return this.editor;
    }

    public MessageListView getMessageListView() {
        return this.messageListView;
    }

    public DraftAttachmentHandler getAttachmentHandler() {
        return this.attachmentHandler;
    }

    // Recomputes the character counter once the editor has been drawn, since its line count
    // affects the counter's visibility.
    public void onViewDrawn() {
        if (this.smsCharCounter != null && this.editor != null) {
            this.smsCharCounter.afterTextChanged(this.editor.getText());
        }
    }

    // The attachment bar collapses with the keyboard only when no attachments are held.
    public void onImeClose() {
        if (this.attachmentHandler.getAttachmentCount() == 0) {
            this.attachmentLayout.setVisibility(8);
        }
    }

    // Any RESULT_OK goes to the attachment handler with its request code; the schedule request is
    // read in the other branch, and only a date later than now is saved, as a scheduled draft
    // without updating the thread.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            this.attachmentHandler.handleResult(getActivity(), requestCode, data);
        } else if (requestCode == 444 && data != null) {
            // Result of the schedule picker
            long scheduleDate = data.getLongExtra("schedule_date", 0);
            if (scheduleDate > System.currentTimeMillis()) {
                storeDraftMessage(true, false, scheduleDate);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Arms the attached event, which is delivered later from the list ready listener.
    public void onAttach(Activity activity) {
        this.deferAttachedEvent = true;
        super.onAttach(activity);
    }

    // Reuses the view across calls and only detaches it from its old parent, so its state
    // survives. The attachment handler and conversation are set up before any child view is looked
    // up; with no conversation the listener is told to close and null is returned.
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (logger.isDebugEnabled()) {
            logger.debug("create view - threadId: " + this.threadId + ", view exists: " + (this.view != null));
        }
        if (this.view == null) {
            this.view = inflate(R.style.Mysms, R.layout.message_list_fragment, inflater, container);
        } else if (!(this.view == null || this.view.getParent() == null)) {
            ((ViewGroup) this.view.getParent()).removeView(this.view);
        }
        // With the toolbar shown, its menu, navigation, colours and search view are wired;
        // otherwise it is hidden and every toolbar-dependent method returns early.
        if (this.showToolbar) {
            this.toolbar = (Toolbar) this.view.findViewById(R.id.toolbar);
            this.toolbar.setVisibility(0);
            this.toolbar.setTitleTextColor(getResources().getColor(R.color.actionbar_title_color));
            this.toolbar.inflateMenu(R.menu.message_list_activity);
            this.toolbar.setOnMenuItemClickListener(this);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (MessageListFragment.this.eventListener != null) {
                        MessageListFragment.this.eventListener.onToolbarCloseClicked(true);
                    }
                }
            });
            // The back arrow is shown only when no spacer is shown.
            setToolbarNavigationIconEnabled(!this.showSpacer);
            this.view.findViewById(R.id.toolbar_container).setBackgroundColor(getResources().getColor(R.color.actionbar_background_color));
            ThemeUtil.tintMenuIcons(getActivity(), this.toolbar.getMenu(), R.color.actionbar_title_color);
            this.searchMenuItem = this.toolbar.getMenu().findItem(R.id.search);
            this.search = (SearchView) this.searchMenuItem.getActionView();
            // Submitting filters the list, collapses the search view, puts the query back without
            // submitting it again, and drops focus; typing alone does not filter.
            this.search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    MessageListFragment.this.searchRedirection(query);
                    MessageListFragment.this.search.setIconified(true);
                    MessageListFragment.this.search.setQuery(query, false);
                    MessageListFragment.this.search.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String query) {
                    return false;
                }
            });
            // Closing the search clears the list filter and unpins the menu item; returning false
            // lets the view collapse itself.
            this.search.setOnCloseListener(new SearchView.OnCloseListener() {
                public boolean onClose() {
                    MessageListFragment.this.clearFilters();
                    MessageListFragment.this.searchMenuItem.setShowAsAction(0);
                    return false;
                }
            });
        } else {
            this.view.findViewById(R.id.toolbar).setVisibility(8);
        }
        this.keyguardManager = (KeyguardManager) getActivity().getSystemService("keyguard");
        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService("input_method");
        // Created before loadConversation, which binds the conversation id to this handler.
        this.attachmentHandler = new DraftAttachmentHandler(getActivity(), this);
        this.useBubble = ThemePreferences.getBoolean(getActivity(), "message_list_bubble", false);
        this.spacer = this.view.findViewById(R.id.spacer);
        this.spacerCompose = this.view.findViewById(R.id.spacer_compose);
        this.spacerContent = this.view.findViewById(R.id.spacer_content);
        this.spacer.setVisibility(this.showSpacer ? 0 : 8);
        this.spacerCompose.setVisibility(this.showSpacer ? 0 : 8);
        this.spacerContent.setVisibility(this.showSpacer ? 0 : 8);
        loadConversation();
        if (this.conversation == null) {
            if (this.eventListener != null) {
                this.eventListener.onToolbarCloseClicked(false);
            }
            return null;
        }
        this.messageContainer = this.view.findViewById(R.id.container);
        this.attachmentLayout = this.view.findViewById(R.id.attachmentLayout);
        this.conversationIndicator = this.view.findViewById(R.id.conversation_indicator);
        // Visible at start only for a positive count. The animator set up here is reused by both
        // slide directions: 400 ms with deceleration, and the end listener hides the view only
        // after a slide-out, whose final offset is negative.
        this.conversationIndicator.setVisibility(this.conversationIndicatorCount > 0 ? 0 : 8);
        this.conversationIndicator.setOnClickListener(this);
        this.conversationIndicator.animate().setInterpolator(new DecelerateInterpolator()).setDuration(400).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                if (MessageListFragment.this.conversationIndicator.getTranslationX() < 0.0f) {
                    MessageListFragment.this.conversationIndicator.setVisibility(8);
                    MessageListFragment.this.conversationIndicatorAnimationActive = false;
                }
            }
        });
        ImageView conversationIndicatorBackground = (ImageView) this.view.findViewById(R.id.conversation_indicator_background);
        String themeId = ThemePreferences.getActiveTheme(getActivity());
        // The background is tinted for every theme id except a null id or "0".
        if (!(themeId == null || themeId.equals("0"))) {
            conversationIndicatorBackground.setImageDrawable(ThemeUtil.getTintDrawable(getResources().getDrawable(R.drawable.conversation_indicator_background), getResources().getColor(R.color.secondary_color)));
        }
        this.conversationIndicatorText = (TextView) this.view.findViewById(R.id.conversation_indicator_text);
        this.conversationIndicatorText.setBackgroundDrawable(ThemeUtil.getTintDrawable(getResources().getDrawable(R.drawable.unread_count_background), getResources().getColor(R.color.alert_dialog_title_color)));
        this.conversationIndicatorText.setTextColor(getResources().getColor(R.color.window_background_color));
        updateConversationIndicator(this.conversationIndicatorCount);
        // Slot views are stored in order, att1 to att4 at index 0 to 3, matching the handler's
        // attachment indices.
        this.attViews[0] = (ImageView) this.view.findViewById(R.id.att1);
        this.attViews[1] = (ImageView) this.view.findViewById(R.id.att2);
        this.attViews[2] = (ImageView) this.view.findViewById(R.id.att3);
        this.attViews[3] = (ImageView) this.view.findViewById(R.id.att4);
        this.outerAttViews[0] = (FrameLayout) this.view.findViewById(R.id.outerAtt1);
        this.outerAttViews[1] = (FrameLayout) this.view.findViewById(R.id.outerAtt2);
        this.outerAttViews[2] = (FrameLayout) this.view.findViewById(R.id.outerAtt3);
        this.outerAttViews[3] = (FrameLayout) this.view.findViewById(R.id.outerAtt4);
        this.progressViews[0] = (ProgressBar) this.view.findViewById(R.id.progress1);
        this.progressViews[1] = (ProgressBar) this.view.findViewById(R.id.progress2);
        this.progressViews[2] = (ProgressBar) this.view.findViewById(R.id.progress3);
        this.progressViews[3] = (ProgressBar) this.view.findViewById(R.id.progress4);
        this.attachmentSizeTextViews[0] = (TextView) this.view.findViewById(R.id.text1);
        this.attachmentSizeTextViews[1] = (TextView) this.view.findViewById(R.id.text2);
        this.attachmentSizeTextViews[2] = (TextView) this.view.findViewById(R.id.text3);
        this.attachmentSizeTextViews[3] = (TextView) this.view.findViewById(R.id.text4);
        // Each slot gets a context menu and a click listener; a click opens that menu only when
        // the slot shows a drawable.
        for (ImageView att : this.attViews) {
            registerForContextMenu(att);
            att.setOnClickListener(this);
        }
        this.emojiContainer = (EmojiContainerLayout) this.view.findViewById(R.id.emojiContainer);
        this.emojiContainer.setOnEmojiActionListener(this);
        this.emojiContainer.setOnImeActionistener(this);
        this.counterTextView = (TextView) this.view.findViewById(R.id.counter);
        this.composePanelView = this.view.findViewById(R.id.composePanel);
        this.composeShadowView = this.view.findViewById(R.id.composeShadow);
        this.composeContainer = this.view.findViewById(R.id.compose_container);
        this.attachmentAddAnotherIcon = (FrameLayout) this.view.findViewById(R.id.outerAttIcon);
        TypingView typingView = (TypingView) this.view.findViewById(R.id.typing);
        // Typing state is tracked for the first recipient's number only.
        typingView.setMsisdn(this.conversation.getRecipients().get(0).getNumber());
        typingView.setMessageListModus(true);
        typingView.setThemingEnabled(true);
        typingView.setVisibility(8);
        this.attachmentAddAnotherIconImage = (ImageView) this.view.findViewById(R.id.attachment_add_icon);
        this.attachmentAddAnotherIconImage.setImageDrawable(ThemeUtil.getTintDrawable(getActivity(), getResources().getDrawable(R.drawable.ab_new_content), R.color.secondary_text_color, true));
        this.attachmentAddAnotherIconImage.setOnClickListener(this);
        this.attachmentSeparatorLine = this.view.findViewById(R.id.attachment_separator_line);
        this.attachmentSeparatorLine.setVisibility(8);
        this.attachmentSeparatorLine.setBackgroundColor(getActivity().getResources().getColor(R.color.secondary_color));
        this.editor = (ImeCloseEditText) this.view.findViewById(R.id.editor);
        this.editor.setOnViewDrawnListener(this);
        this.editor.setOnImeCloseListener(this);
        this.editor.setOnClickListener(this);
        this.editor.setOnEditorActionListener(this);
        this.editor.setOnTouchListener(this);
        // Focus is requested 100 ms later, after the view is laid out, rather than at once.
        this.editor.postDelayed(new Runnable() {
            public void run() {
                MessageListFragment.this.editor.requestFocus();
            }
        }, 100);
        this.messageListView = (MessageListView) this.view.findViewById(R.id.messageList);
        this.messageListView.setSendManager(this.sendManager);
        this.messageListView.setOutboxDb(this.outboxDb);
        this.messageListView.setConversation(this.conversation);
        this.messageListView.setContext(getActivity());
        this.messageListView.setCallbacks(this);
        this.messageListView.setUseBubble(this.useBubble);
        if (getActivity() instanceof RingtonePreferences.RingtonePickerListener) {
            this.messageListView.setRingtonePickerListener((RingtonePreferences.RingtonePickerListener) getActivity());
        }
        // 0 is CHOICE_MODE_NONE, which turns off multi-select when action mode is disabled.
        if (!this.actionModeEnabled) {
            this.messageListView.setChoiceMode(0);
        }
        // The compose shadow is shown only while the list can still scroll down; INVISIBLE keeps
        // its space in the layout.
        this.messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                MessageListFragment.this.composeShadowView.setVisibility(ViewCompat.canScrollVertically(view, 1) ? 0 : 4);
            }
        });
        // Delivers the deferred attached event once, on the first ready notice after onAttach.
        this.messageListView.setReadyListener(new MessageListView.ReadyListener() {
            public void onReady() {
                if (MessageListFragment.this.eventListener != null && MessageListFragment.this.deferAttachedEvent) {
                    MessageListFragment.this.eventListener.onAttached();
                    MessageListFragment.this.deferAttachedEvent = false;
                }
            }
        });
        this.sendButton = (ColorableSendButton) this.view.findViewById(R.id.send);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MessageListFragment.this.sendMessage(false);
            }
        });
        // Built on the send button, attachment handler and editor; onAttachToActivity is paired
        // with onDetachFromActivity in onDestroyView.
        this.rbl = new RoutingButtonListener(getActivity(), this.sendButton, this.attachmentHandler, this.editor, this);
        this.rbl.setForceGroupMms(true);
        this.rbl.onAttachToActivity();
        // On each change: the counter's visibility and text are updated, the menu is refreshed
        // only when the editor flips between empty and non-empty, and a typing event goes to a
        // single recipient who is an available friend while characters remain.
        this.smsCharCounter = new SmsCharCounter(getActivity(), this.rbl) {
            public void onChange(int smsCount, int charsLeft, int charsUsed) {
                MessageListFragment.this.updateCharCounterVisibility();
                MessageListFragment.this.counterTextView.setText(MessageListFragment.this.getContext().getString(R.string.char_counter_text, Integer.valueOf(charsLeft), Integer.valueOf(smsCount)));
                if (MessageListFragment.this.editor.getText() != null) {
                    boolean newState = MessageListFragment.this.editor.getText().length() > 0;
                    if (newState != MessageListFragment.this.hasText) {
                        MessageListFragment.this.hasText = newState;
                        MessageListFragment.this.updateOptionsMenu();
                    }
                }
                if (MessageListFragment.this.conversation != null && charsLeft > 0) {
                    ContactList recipientList = MessageListFragment.this.conversation.getRecipients();
                    if (recipientList != null && recipientList.size() == 1) {
                        Contact c = recipientList.get(0);
                        if (c != null && FriendsCache.isFriendAvailable(c.getNumber())) {
                            MessageListFragment.this.typingCache.sendTypingEvent(c.getNumber());
                        }
                    }
                }
            }
        };
        this.addEmoji = (ImageView) this.view.findViewById(R.id.addEmoji);
        this.addEmoji.setOnClickListener(this);
        // Sets the emoji button for the current orientation before any popup has been shown.
        updateAddEmoji(false, false, getResources().getConfiguration().orientation);
        this.editor.addTextChangedListener(this.smsCharCounter);
        this.updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter("com.zenmevia.android.lib.INTENT_WALLPAPER_UPDATED");
        filter.addAction("com.zenmevia.android.lib.EDITOR_SET_TEXT");
        filter.addAction("com.zenmevia.android.lib.MESSAGE_LIST_RELOAD");
        filter.addAction("com.zenmevia.android.lib.MESSAGE_LIST_UPDATE");
        filter.addAction("com.zenmevia.android.lib.MESSAGE_RECEIVED");
        filter.addAction("com.zenmevia.android.lib.MESSAGE_SENT");
        filter.addAction("com.zenmevia.android.lib.MESSAGE_DELETE");
        filter.addAction("com.zenmevia.android.lib.MESSAGE_DELIVERED");
        filter.addAction("com.zenmevia.android.lib.INTENT_GROUPS_UPDATED");
        filter.addAction("com.zenmevia.android.lib.PLAY_RINGTONE");
        filter.addAction("com.zenmevia.android.lib.VIBRATE");
        // Each receiver registered here is unregistered in onDestroyView; registering again
        // without that would leave duplicates on the activity.
        registerAppReceiver(this.updateReceiver, filter);
        this.retryMessageReceiver = new AttachmentRetryMessageReceiver();
        registerAppReceiver(this.retryMessageReceiver, new IntentFilter("com.zenmevia.android.lib.multimedia.RETRY_MESSAGE"));
        this.attachmentUpdateReceiver = new AttachmentUpdateReceiver();
        registerAppReceiver(this.attachmentUpdateReceiver, new IntentFilter("com.zenmevia.android.lib.INTENT_ATTACHMENT_UPDATED"));
        registerForContextMenu(this.messageListView);
        // The wallpaper is applied before updateConversation, which may load the draft; signature
        // handling runs only if the editor is still empty afterwards.
        setBackgroundWallpaper(false);
        updateConversation();
        if (TextUtils.isEmpty(this.editor.getText())) {
            MessageUtil.handleSignature(this.editor, false);
        }
        return this.view;
    }

    // From API 33 receivers are registered as not exported, so only broadcasts from this app reach
    // them; older versions use the plain call.
    private Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return getActivity().registerReceiver(receiver, filter);
    }

    // Restores the keyboard if requested, detaches routing, recycles the wallpaper and unregisters
    // every receiver, logging any failure at debug level. The draft is handled last so the editor
    // text is still present.
    public void onDestroyView() {
        super.onDestroyView();
        if (this.leaveImeOpen) {
            this.inputMethodManager.showSoftInput(this.editor, 1);
        }
        if (this.rbl != null) {
            this.rbl.onDetachFromActivity();
        }
        if (this.wallpaperBitmap != null) {
            this.wallpaperBitmap.recycle();
        }
        if (this.updateReceiver != null) {
            try {
                getActivity().unregisterReceiver(this.updateReceiver);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Couldn't unregister receiver: " + e.toString());
                }
            }
        }
        if (this.attachmentUpdateReceiver != null) {
            try {
                getActivity().unregisterReceiver(this.attachmentUpdateReceiver);
            } catch (Exception e2) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Couldn't unregister receiver: " + e2.toString());
                }
            }
        }
        if (this.retryMessageReceiver != null) {
            try {
                getActivity().unregisterReceiver(this.retryMessageReceiver);
            } catch (Exception e3) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Couldn't unregister receiver: " + e3.toString());
                }
            }
        }
        // Runs storeDraftMessage with timestamp 0 only when MessageUtil.isDraft rejects the text;
        // without attachments that deletes the stored draft, and with attachments it saves them
        // unscheduled.
        if (this.editor != null && !MessageUtil.isDraft(this.editor.getText() == null ? "" : this.editor.getText().toString())) {
            storeDraftMessage(true, true, 0);
        }
    }

    // Sends a key-down of KEYCODE_DEL (67) to the editor, deleting like the keyboard's backspace.
    public void onBackspaceSelected() {
        this.editor.dispatchKeyEvent(new KeyEvent(0, 67));
    }

    // Restores the focus settings that clearKeyboardFocus turns off, then asks the input method to
    // show the keyboard.
    public void openKeyboard() {
        this.imeOpenKeyguard = false;
        this.editor.setFocusableInTouchMode(true);
        this.editor.requestFocus();
        this.inputMethodManager.showSoftInput(this.editor, 0);
    }

    // Opens the keyboard only when hosted in ConversationListActivity; returning false lets the
    // editor still handle the touch.
    public boolean onTouch(View view, MotionEvent event) {
        if (view.equals(this.editor) && (getActivity() instanceof ConversationListActivity)) {
            openKeyboard();
        }
        return false;
    }

    // The emoji button's tag holds its state: null shows the emoji popup, FALSE opens the
    // keyboard, TRUE hides the popup. updateAddEmoji sets these tags.
    public void onClick(View view) {
        if (view.equals(this.addEmoji)) {
            if (view.getTag() != null) {
                if (view.getTag().equals(Boolean.FALSE)) {
                    openKeyboard();
                } else {
                    this.emojiContainer.hideEmojiPopup();
                }
            } else {
                this.emojiContainer.showEmojiPopup();
            }
        } else if (view.equals(this.attachmentAddAnotherIconImage)) {
            // The add-another icon opens a popup whose choices are routed through onMenuItemClick,
            // the same handler as the toolbar.
            PopupUtil.showAttachmentPopupMenu(getActivity(), R.menu.add_attachment_options, view, new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return MessageListFragment.this.onMenuItemClick(item);
                }
            }, false);
        } else if (view.equals(this.conversationIndicator)) {
            if (this.eventListener != null) {
                this.eventListener.onConversationIndicatorClick();
            }
        } else {
            for (ImageView att : this.attViews) {
                if (att.equals(view) && att.getDrawable() != null) {
                    view.showContextMenu();
                }
            }
        }
    }

    // Only the send action (4, IME_ACTION_SEND) from this editor sends; anything else is left to
    // the default handling.
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (!view.equals(this.editor) || actionId != 4) {
            return false;
        }
        sendMessage(false);
        return true;
    }

    // Resets the button only if it was switched to the popup state, meaning a tag was set.
    public void onEmojiHidden() {
        if (this.addEmoji.getTag() != null) {
            updateAddEmoji(false, false, getResources().getConfiguration().orientation);
        }
    }

    // Inserts the emoji at the cursor, adding spans unless the caller already supplied spanned
    // text. The cursor moves by the raw emoji length, and a failure to place it is ignored.
    public void onEmojiSelected(String emoji, boolean isSpanned) {
        CharSequence text = emoji;
        if (!isSpanned) {
            text = EmojiParser.addEmojiSpans(getActivity(), new SpannableStringBuilder(emoji));
        }
        int start = this.editor.getSelectionStart();
        if (this.editor.getText() != null) {
            this.editor.getText().replace(start, start, text);
        }
        try {
            this.editor.setSelection(start + emoji.length());
        } catch (Exception e) {
        }
    }

    // Switches the button to its popup state only from the idle state; the orientation argument
    // has no effect when mayShowEmoji is true.
    public void onEmojiShown(boolean isKeyboard) {
        if (this.addEmoji.getTag() == null) {
            updateAddEmoji(true, isKeyboard, 1);
        }
    }

    public void onImeHidden() {
    }

    public void onImeShown() {
    }

    // Drops focus and the keyboard, then hides the emoji popup; failures are only logged at debug
    // level.
    public void closeKeyboard() {
        try {
            clearKeyboardFocus();
            this.inputMethodManager.hideSoftInputFromWindow(this.editor.getWindowToken(), 0);
            this.emojiContainer.hideEmojiPopup();
        } catch (Exception e) {
            logger.debug("Couldn't close keyboard: " + e.toString());
        }
    }

    // Makes the editor unfocusable so the keyboard does not come back; openKeyboard reverses this.
    public void clearKeyboardFocus() {
        if (this.editor != null) {
            this.editor.setCursorVisible(false);
            this.editor.setFocusable(false);
            this.editor.setFocusableInTouchMode(false);
        }
    }

    // Sets the flag before saving so broadcasts from this point on defer their reloads; the
    // two-argument save keeps a future schedule.
    public void onPause() {
        this.paused = true;
        storeDraftMessage(false, true);
        super.onPause();
    }

    // Replays a reload deferred while paused, and reopens the keyboard if that was requested.
    public void onResume() {
        this.paused = false;
        super.onResume();
        if (this.imeOpenKeyguard) {
            openKeyboard();
        }
        if (this.messageListNeedsReload) {
            this.messageListView.reload(-1);
            this.messageListNeedsReload = false;
        }
    }

    // An open contact bottom sheet is dismissed on any configuration change; errors are ignored.
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.bottomSheet != null) {
            try {
                this.bottomSheet.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public void onUpdateText(String text) {
        this.editor.setText(text);
    }

    // The parts argument is not read; all state comes from the attachment handler. For each of the
    // four slots, the old image is released and the slot is shown as a preview, a spinner or a
    // type icon, or hidden when empty, after which the menu, add-another icon and counter are
    // updated.
    public void onAttachmentsUpdated(List<MultimediaAttachmentPart> parts) {
        int i;
        if (getActivity() != null) {
            boolean hasAttachment = this.attachmentHandler.hasAttachments();
            View view = this.attachmentLayout;
            if (hasAttachment) {
                i = 0;
            } else {
                i = 8;
            }
            view.setVisibility(i);
            view = this.attachmentSeparatorLine;
            if (hasAttachment) {
                i = 0;
            } else {
                i = 8;
            }
            view.setVisibility(i);
            for (int i2 = 0; i2 < this.attViews.length; i2++) {
                MultimediaAttachmentPart part = this.attachmentHandler.getAttachmentAt(i2);
                ImageView attView = this.attViews[i2];
                View outerAttView = this.outerAttViews[i2];
                View attProgress = this.progressViews[i2];
                // Only bitmaps tagged with a Uri were made here from previews, so only those are
                // recycled; other drawables are just detached.
                if (attView.getDrawable() != null) {
                    attView.getDrawable().setCallback(null);
                    if ((attView.getDrawable() instanceof BitmapDrawable) && (attView.getTag() instanceof Uri)) {
                        Bitmap bitmap = ((BitmapDrawable) attView.getDrawable()).getBitmap();
                        attView.setImageDrawable(null);
                        attView.setTag(null);
                        outerAttView.setVisibility(8);
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
                // A slot with a part shows its readable size and forces the bar visible; a preview
                // Uri wins over the type, and image, photo or location parts without one show a
                // spinner.
                if (part != null) {
                    this.attachmentSizeTextViews[i2].setText(StringUtil.getReadableFileSize(part.getFileSize()));
                    this.attachmentLayout.setVisibility(0);
                    attProgress.setVisibility(8);
                    AttachmentType type = part.getType();
                    if (part.getPreviewUri() != null) {
                        attView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        outerAttView.setVisibility(0);
                        // The scaled preview is tagged with its Uri so the next update knows it
                        // may recycle the bitmap.
                        attView.setImageBitmap(ImageUtil.createScaledImage(getActivity(), part.getPreviewUri(), 130));
                        attView.setTag(part.getPreviewUri());
                    } else if (type == AttachmentType.IMAGE || type == AttachmentType.TAKE_PHOTO || type == AttachmentType.LOCATION) {
                        attView.setImageDrawable(null);
                        outerAttView.setVisibility(0);
                        attProgress.setVisibility(0);
                    } else {
                        attView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        attView.setImageResource(type.icon);
                        outerAttView.setVisibility(0);
                    }
                } else {
                    attView.setImageDrawable(null);
                    outerAttView.setVisibility(8);
                }
            }
            updateOptionsMenu();
            getActivity().invalidateOptionsMenu();
            // A location attachment hides the add-another icon and switches the counter to
            // location mode rather than attachment mode.
            if (isAttachmentTypeLocation()) {
                this.attachmentAddAnotherIcon.setVisibility(8);
                this.smsCharCounter.setHasAttachment(false);
                this.smsCharCounter.setHasLocation(true);
            } else {
                View view2;
                if (this.isGroupChat) {
                    view2 = this.attachmentAddAnotherIcon;
                    if (this.isGroupMember) {
                        i = 0;
                    } else {
                        i = 8;
                    }
                    view2.setVisibility(i);
                } else {
                    this.attachmentAddAnotherIcon.setVisibility(0);
                }
                view2 = this.attachmentAddAnotherIcon;
                // The icon is shown while fewer than four attachments are held, for example at 3
                // and not at 4.
                if (this.attachmentHandler.getAttachmentCount() < this.attViews.length) {
                    i = 0;
                } else {
                    i = 8;
                }
                view2.setVisibility(i);
                this.smsCharCounter.setHasAttachment(hasAttachment);
                this.smsCharCounter.setHasLocation(false);
            }
            // Recomputes the counter with the new attachment state and the current text.
            this.smsCharCounter.afterTextChanged(this.editor.getText());
        }
    }

    // Enables filtering before applying the query, so the adapter's filtered results are shown.
    public void searchRedirection(String query) {
        this.messageListView.setFilterEnabled(true);
        this.messageListView.getMessageListAdapter().getFilter().filter(query);
    }

    // A null query clears the filter; nothing happens before the list view exists.
    public void clearFilters() {
        if (this.messageListView != null) {
            this.messageListView.getMessageListAdapter().getFilter().filter(null);
            this.messageListView.setFilterEnabled(false);
        }
    }

    // Called by the host when the window regains focus; replays a reload deferred while unfocused.
    public void onWindowFocus() {
        if (this.messageListNeedsReload) {
            this.messageListView.reload(-1);
            this.messageListNeedsReload = false;
        }
    }

    // Falls back to the application context when detached, so async callbacks and draft storage
    // still get a context.
    public Context getContext() {
        Activity activity = getActivity();
        if (activity != null) {
            return activity;
        }
        return App.getContext();
    }

    // May be called off the UI thread: while attached the colour change is posted to the UI
    // thread, and when detached it is applied directly.
    public void onCarrierSelected(final int carrierId, final String carrierName, final int color) {
        if (getActivity() == null) {
            this.sendButton.setColor(color, carrierName);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MessageListFragment.this.sendButton.setColor(color, carrierName);
                }
            });
        }
    }

    // The counter is shown only once the editor wraps to more than one line, and the view is
    // touched only when its visibility actually changes.
    public void updateCharCounterVisibility() {
        if (this.editor != null) {
            int visibility = this.editor.getLineCount() > 1 ? 0 : 8;
            if (this.counterTextView.getVisibility() != visibility) {
                this.counterTextView.setVisibility(visibility);
            }
        }
    }

    // Sets the emoji button icon and the tag that onClick reads. With mayShowEmoji, the icon is
    // the keyboard or close icon and the tag is useSmiley. Otherwise orientation 2 (landscape)
    // gives the keyboard icon with tag FALSE, and other orientations give the smiley with tag
    // null.
    public void updateAddEmoji(boolean mayShowEmoji, boolean useSmiley, int orientation) {
        if (this.addEmoji != null) {
            Drawable image;
            if (mayShowEmoji) {
                if (useSmiley) {
                    image = getResources().getDrawable(R.drawable.keyboard_icon);
                } else {
                    image = getResources().getDrawable(R.drawable.keyboard_close);
                }
                this.addEmoji.setImageDrawable(ThemeUtil.getTintDrawable(getActivity(), image, R.color.secondary_text_color, false));
                this.addEmoji.setTag(Boolean.valueOf(useSmiley));
                return;
            }
            if (orientation == 2) {
                image = getResources().getDrawable(R.drawable.keyboard_icon);
            } else {
                image = getResources().getDrawable(R.drawable.smiley_button);
            }
            this.addEmoji.setImageDrawable(ThemeUtil.getTintDrawable(getActivity(), image, R.color.secondary_text_color, false));
            this.addEmoji.setTag(orientation == 2 ? Boolean.FALSE : null);
        }
    }

    public void setEventListener(MessageListEventListener eventListener) {
        this.eventListener = eventListener;
    }

    // Adds the tinted back icon only when enabled and no icon is set yet; otherwise any icon is
    // removed.
    public void setToolbarNavigationIconEnabled(boolean enabled) {
        if (enabled && this.toolbar != null && this.toolbar.getNavigationIcon() == null) {
            this.toolbar.setNavigationIcon(ThemeUtil.getTintDrawable(getActivity(), VectorDrawableCompat.create(getResources(), R.drawable.abc_ic_ab_back_material_notint, null), R.color.actionbar_title_color, true));
        } else if (this.toolbar != null) {
            this.toolbar.setNavigationIcon(null);
        }
    }
}
