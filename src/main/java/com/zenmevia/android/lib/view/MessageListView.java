/*
 * Shows one conversation's SMS and MMS messages as a bottom-anchored list with pinned date
 * headings, direction separators, text filtering, multi-select actions and tap handling for MMS
 * download, resend and delivery details. Loading runs off the UI thread: reload builds a runnable
 * that a shared static executor runs, which reads the messages and posts them to the view's
 * handler, where the adapter rebuilds its rows and the next queued reload is started. The adapter
 * keeps the full newest-first list in allMessages and the displayed oldest-first rows, messages
 * plus separators, in data, and filtering and deletion both rebuild or edit those rows.
 * setConversation starts the first load, while the send manager, context and ringtone listener
 * arrive through setters and are read later when rows are tapped.
 */
package com.zenmevia.android.lib.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.DownloadMmsTask;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.RoutingButtonListener;
import com.zenmevia.android.lib.messaging.RoutingButtonListener.RoutingCallback;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.EmojiParser;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MessageViewUtil;
import com.zenmevia.android.lib.util.RingtonePreferences.RingtonePickerListener;
import com.zenmevia.android.lib.util.ics.IcsUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil.ContextualActionListener;
import com.zenmevia.android.theme.util.MessageDateFormatter;
import com.zenmevia.android.theme.util.MessageDateSeparatorDetector;
import com.zenmevia.android.theme.util.MessageDateSeparatorDetector.DateSeparator;
import com.zenmevia.android.theme.util.MessageStatusDisplay;
import com.zenmevia.android.theme.util.PopupUtil;
import com.zenmevia.android.theme.view.BottomSheet;
import com.zenmevia.android.theme.view.MessageDateView;
import com.zenmevia.android.theme.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * List view that is its own item-click listener; it has only the (Context, AttributeSet)
 * constructor, so it is built from a layout, and the adapter, click listener and contextual menu
 * are set up in onFinishInflate.
 */
public class MessageListView extends PinnedSectionListView implements OnItemClickListener {

    private static Logger logger = Logger.getLogger(MessageListView.class);

    /**
     * Marker row placed between neighbouring messages whose direction differs; it carries no data
     * and maps to view type 2.
     */
    private static class Separator {
    }

    /**
     * Receiver of resend requests from the contextual menu; mmsMessageId stays -1 unless the
     * message is an MMS with attachments, in which case attachmentKeys stays empty.
     */
    public static interface Callbacks {
        void resendMessage(long mmsMessageId, ArrayList<String> attachmentKeys, boolean isTypeLocation,
                String msg);
    }

    /**
     * Told when the list is usable: after a reload has been applied to the adapter, or on attach
     * when no reload is pending.
     */
    public static interface ReadyListener {
        void onReady();
    }

    /**
     * Adapter whose rows in data are DateSeparator (type 0, pinned), SmsMmsMessage (type 1) or
     * Separator (type 2), oldest first. allMessages holds every message newest first and is the
     * source for filtering and for the contextual actions.
     */
    public class MessageListAdapter extends BaseAdapter implements Filterable, PinnedSectionListAdapter {

        /**
         * Displayed rows; rebuilt by setMessages, appended to by addNewMessage and trimmed by
         * deleteMessage.
         */
        private ArrayList<Object> data;

        /**
         * Full newest-first list, including messages a filter currently hides; replaced on each
         * unfiltered setMessages.
         */
        private ArrayList<SmsMmsMessage> allMessages;

        private MessageDateFormatter messageDateFormatter;

        private LayoutAnimationController slideInAnimationController;

        /**
         * Last message appended to data; the next message is compared with it to choose a date
         * heading or a direction separator.
         */
        private SmsMmsMessage prevMsg = null;

        /**
         * Highest row index already shown; rows before it refuse animation in getView.
         */
        private int lastKnownPosition = -1;
        /**
         * True until the first fill, so the initial load does not slide in.
         */
        private boolean isInInit = true;

        private MessageFilter filter;

        private MessageListView listView;

        /**
         * Date of the message that last received a date heading, handed to the separator detector;
         * reset to 0 on each rebuild.
         */
        private long lastDateSinceSeparator;

        public MessageListAdapter(MessageListView listView) {
            this.listView = listView;

            this.filter = new MessageFilter();
            this.allMessages = new ArrayList<SmsMmsMessage>();
            this.data = new ArrayList<Object>();
            this.messageDateFormatter = MessageDateFormatter.getInstance(getContext());
            this.slideInAnimationController = new LayoutAnimationController(AnimationUtils.loadAnimation(
                    getContext(), R.anim.slide_in_messageview), 0);
            listView.setLayoutAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the slide-in layout animation ends, every current row counts as shown,
                    // so binding those rows again will not animate them.
                    lastKnownPosition = getCount() - 1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        /**
         * Returns true when filtering is on and the list's text filter takes over rebuilding the
         * rows, so callers must not rebuild them themselves. With clear it clears the text filter;
         * otherwise it re-applies the current filter text and returns false when there is none.
         */
        private boolean performFilter(boolean clear) {
            // filter is set and is running
            if (filterEnabled) {
                if (clear) {
                    clearTextFilter();
                } else {
                    CharSequence filter = getTextFilter();
                    if (filter == null) {
                        return false;
                    }
                    setFilterText(filter.toString());
                }

                return true;
            }

            return false;
        }

        public void addNewMessage(SmsMmsMessage message) {
            // Index 0 because allMessages is ordered newest first.
            allMessages.add(0, message);

            // filter already applied
            if (performFilter(true)) {
                prevMsg = message;
                return;
            }

            logger.debug("before added message: " + data.size());
            // A date heading goes in when the list is empty or the detector asks for one;
            // otherwise a plain separator marks a change of direction from the previous message. A
            // message never gets both.
            if (getCount() == 0 || MessageDateSeparatorDetector.shouldDisplaySeparator(prevMsg.getDate(),
                    lastDateSinceSeparator, message.getDate())) {
                data.add(new DateSeparator(message.getDate(), message.getFolder() == 1));
            } else if (prevMsg != null && shouldInsertSeparator(message, prevMsg, false)) {
                data.add(new Separator());
            }

            data.add(message);
            logger.debug("added message: " + data.size());

            // Rows before the new last row refuse to animate when rebound; the new row itself may
            // still animate.
            lastKnownPosition = getCount() - 1;

            // The first fill skips the slide-in; every later added message gets the slide-in
            // layout animation.
            if (isInInit) {
                isInInit = false;
            } else {
                listView.setLayoutAnimation(slideInAnimationController);
            }

            notifyDataSetChanged();
            // Scrolls to the new message at the bottom.
            setSelection(getCount() - 1);

            prevMsg = message;
        }

        /**
         * Removes the first row equal to the message through the index-based delete, which also
         * updates allMessages and orphaned headings; a message not among the rows is left alone.
         */
        public void deleteMessage(SmsMmsMessage message) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).equals(message)) {
                    deleteMessage(i);
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index is the id, so ids shift whenever rows are inserted or removed.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the end report -1 so callers such as isEnabled and deleteMessage can
            // probe without an index error.
            if (position >= getCount()) {
                return -1;
            }
            if (getItem(position) instanceof Separator) {
                return 2;
            } else if (getItem(position) instanceof SmsMmsMessage) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int vtype = getItemViewType(position);
            View view = convertView;
            switch (vtype) {
            case 1:
                SmsMmsMessage msgObj = (SmsMmsMessage) getItem(position);
                // A recycled view is reused only when it is a message view of the same direction
                // as the message; otherwise the layout is inflated from the group-chat and bubble
                // settings.
                if (view == null || view.getId() != R.id.msg_view
                        || ((MessageView) view).isIncoming() != (msgObj.getFolder() == 1)) {
                    view = LayoutInflater.from(getContext()).inflate(
                            isGroupChat ? (useBubble ? R.layout.message_group_bubble_view : R.layout.message_group_view)
                                    : (useBubble ? R.layout.message_bubble_view : R.layout.message_view), parent, false);
                }

                // load details
                if (msgObj.isTypeMms() && !msgObj.isMmsDetailsLoaded()) {
                    // MMS details are loaded lazily the first time the row is bound.
                    MessageManager.loadMmsDetails(getContext(), msgObj);
                }

                MessageView messageView = ((MessageView) view);
                messageView.setOutboxDb(outboxDb);
                messageView.setMessageObj(msgObj);
                messageView.setGroupMode(isGroupChat);
                messageView.updateCheckedState();

                String newContent = msgObj.getBody();

                // In group chats an incoming body carries its sender as "number: text"; for
                // "+4312: hi" the number is "+4312" and the row shows "hi". Without that prefix,
                // and for outgoing messages, the account's own contact is shown.
                if (isGroupChat) {
                    Contact contact;
                    if (msgObj.getFolder() == 1) {
                        String phoneNumber = null;

                        int msisdnSeparatorPos = newContent != null ? newContent.indexOf(": ") : -1;
                        if (msisdnSeparatorPos > 0) {
                            phoneNumber = newContent.substring(0, msisdnSeparatorPos);
                            // strip phone number from message view
                            newContent = newContent.substring(msisdnSeparatorPos + 2);
                        }

                        if (phoneNumber == null) {
                            contact = App.getAccountManager().getMe();
                        } else {
                            contact = App.getContactManager().getContact(phoneNumber, true);
                        }
                    } else {
                        contact = App.getAccountManager().getMe();
                    }

                    messageView.setContactName(contact.getName());
                    if (contact.getAvatar() != null) {
                        messageView.getAvatarView().setImageBitmap(contact.getAvatar());
                    }

                    // Tapping the avatar opens the contact bottom sheet, kept in bottomSheet so a
                    // configuration change can dismiss it.
                    final Contact _contact = contact;
                    messageView.getAvatarView().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomSheet = ContactBottomSheet.showContactBottomSheet(context, _contact, null,
                                    _contact.getName(), ringtonePickerListener);
                        }
                    });

                    // hide avatar and name when the previous item is from the same sender
                    if (position - 1 >= 0) {
                        // Only a message directly before this one counts; a date heading or
                        // separator in between keeps the avatar and name visible.
                        if (position - 1 <= getCount() && getItem(position - 1) instanceof SmsMmsMessage) {
                            if (isMessageFromSameSender(msgObj, (SmsMmsMessage) getItem(position - 1))) {
                                messageView.setShowAvatar(false);
                                messageView.setContactName(null);
                            }
                        }
                    }
                }

                // The displayed text is built from the body by stripping attachment and map links,
                // linking web, email and map addresses, replacing numbers with contact details and
                // adding emoji spans; a null body yields empty text.
                SpannableStringBuilder msgStringSpannable = new SpannableStringBuilder();
                if (newContent != null) {

                    // filter mms url tag
                    newContent = MultimediaAttachment.removeMultimediaLinks(newContent);

                    // filter map url tag
                    newContent = MultimediaAttachment.removeMapLinks(newContent);

                    SpannableStringBuilder msgStringSpannableNew = new SpannableStringBuilder(newContent);

                    // add links
                    Linkify.addLinks(msgStringSpannableNew,
                            Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);

                    // replace number with contact details
                    msgStringSpannableNew = MessageViewUtil.replaceNumbersWithContactsSpanable(getContext(),
                            msgStringSpannableNew,
                            false);

                    // emojis
                    msgStringSpannable.append(EmojiParser.addEmojiSpans(getContext(), msgStringSpannableNew));
                }

                // Only an outgoing message in the final row is flagged as the last in the list.
                messageView
                        .setLastMessageInList(msgObj.getFolder() != 1
                                && position == getCount() - 1);
                // An MMS whose message type is 130 shows the download prompt instead of its body;
                // tapping it starts the download in onItemClick.
                if (msgObj.isTypeMms() && msgObj.getMmsMessageType() == 130) {
                    messageView.setText(context.getString(R.string.mms_download_text));
                } else {
                    messageView.setText(msgStringSpannable);
                }

                messageView.updateView();

                // Rows before the last known position are already shown, so only rows at or past
                // it may animate.
                if (lastKnownPosition > position) {
                    messageView.refuseToAnimate();
                }
                break;

            case 0:
                // Date headings are formatted by the shared date formatter; a recycled view is
                // reused only when it carries the date view id.
                DateSeparator dateObj = (DateSeparator) getItem(position);

                String headingString = messageDateFormatter.formatHeadings(dateObj
                        .getDate());

                if (view == null
                        || view.getId() != R.id.msg_date) {
                    view = LayoutInflater.from(getContext()).inflate(
                            isGroupChat
                                    ? (useBubble ? R.layout.message_list_bubble_date : R.layout.message_list_group_date)
                                    : (useBubble ? R.layout.message_list_bubble_date : R.layout.message_list_date),
                            parent, false);
                }

                ((TextView) view.findViewById(R.id.msg_date_view)).setText(headingString);

                // Date headings always refuse animation.
                MessageDateView messageDateView = ((MessageDateView) view);
                messageDateView.refuseToAnimate();

                if (lastKnownPosition > position) {
                    messageDateView.refuseToAnimate();
                }
                break;

            // Separator rows reuse any view with the separator id and never animate.
            case 2:
                if (view == null
                        || view.getId() != R.id.msg_separator) {
                    view = LayoutInflater.from(getContext()).inflate(
                            R.layout.message_list_item_separator,
                            parent, false);
                }

                ((MessageSeparator) view).refuseToAnimate();
                break;
            default:
                break;
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Three types, matching the 0 to 2 values from getItemViewType.
            return 3;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only message rows take clicks; headings, separators and positions past the end are
            // disabled.
            return position >= getCount() ? false : getItemViewType(position) == 1 ? true : false;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Date headings stay pinned at the top while their messages scroll beneath them.
            return viewType == 0;
        }

        public void setMessages(ArrayList<SmsMmsMessage> messages) {
            // Entry point for callers outside the filter; it also replaces allMessages.
            setMessages(messages, false);
        }

        /**
         * Rebuilds the rows from a newest-first list. Filter results come back with calledByFilter
         * set, so they are shown without overwriting the full list in allMessages.
         */
        public void setMessages(ArrayList<SmsMmsMessage> messages, boolean calledByFilter) {

            // restore the checked state of the selected messages
            if (selectedIds != null && messages != null && selectedIds.length > 0) {
                // With a non-empty selectedIds each message is checked exactly when its id is in
                // the array; otherwise the existing check flags stay.
                for (SmsMmsMessage m : messages) {
                    boolean checked = false;

                    for (long id : selectedIds) {
                        if (m.getId() == id) {
                            checked = true;
                            break;
                        }
                    }

                    m.setChecked(checked);
                }
            }

            if (!calledByFilter) {
                // When a filter is active the filter publishes its result later through this
                // method, so the rebuild here is skipped.
                allMessages = messages;

                // we return because filter will do this for us
                if (performFilter(false)) {
                    return;
                }
            }

            // Resets the comparison state so the rebuild starts as if the list were empty.
            data.clear();
            prevMsg = null;
            lastDateSinceSeparator = 0;

            // The incoming list is newest-first, as addNewMessage's insert at index 0 into
            // allMessages shows. Reversing puts it oldest-first for display. A copy is reversed,
            // so the caller's list and allMessages keep their order.
            messages = new ArrayList<SmsMmsMessage>(messages);
            Collections.reverse(messages);
            for (SmsMmsMessage msgObj : messages) {

                // The first message always gets a date heading. For A in, B in, C out on one day
                // the rows become heading, A, B, separator, C.
                if (prevMsg == null || MessageDateSeparatorDetector.shouldDisplaySeparator(prevMsg.getDate(),
                        lastDateSinceSeparator,
                        msgObj.getDate())) {
                    lastDateSinceSeparator = msgObj.getDate();
                    data.add(new DateSeparator(msgObj.getDate(), msgObj.getFolder() == 1));
                } else if (prevMsg != null && shouldInsertSeparator(msgObj, prevMsg, false)) {
                    data.add(new Separator());
                }

                data.add(msgObj);
                prevMsg = msgObj;
            }

            // Lets the contextual menu reflect check flags restored above.
            if (listener != null) {
                listener.updateMenu();
            }

            // All rebuilt rows count as shown except the last, which may still animate.
            lastKnownPosition = getCount() - 1;

            // only animate when the last message is incoming
            if (isInInit || prevMsg == null || prevMsg.getFolder() != 1) {
                isInInit = false;
            } else {
                listView.setLayoutAnimation(slideInAnimationController);
            }

            notifyDataSetChanged();
        }

        /**
         * Deletes a message row by position from both data and allMessages; positions past the end
         * and non-message rows are ignored.
         */
        public void deleteMessage(int position) {

            if (position >= MessageListView.this.adapter.getCount()) {
                return;
            }

            // remove message
            if (getItemViewType(position) == 1) {

                SmsMmsMessage delSMM = (SmsMmsMessage) data.remove(position);
                allMessages.remove(delSMM);

                // we return because filter will do this for us
                if (performFilter(false)) {
                    return;
                }

                // remove date header
                if (getItemViewType(position - 1) == 0 && (data.size() == position || getItemViewType(position) == 0)) {
                    data.remove(position - 1);
                }

                notifyDataSetChanged();
            }

        }

        /**
         * Filter whose performFiltering runs on the Filter's worker thread and publishResults on
         * the UI thread; results keep the newest-first order of allMessages.
         */
        private class MessageFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String lower = null;
                // A null or empty constraint turns filtering off and returns every message, so
                // later performFilter calls report no active filter.
                if (constraint != null && constraint.length() > 0) {
                    lower = constraint.toString().toLowerCase().trim();
                } else {
                    filterEnabled = false;
                }

                // A message matches when its lowercased body or its date, formatted with the group
                // date format, contains the trimmed lowercased constraint; " Hi " matches "Hi
                // there".
                String dateFormat = getContext().getString(R.string.message_list_group_date_format);

                FilterResults results = new FilterResults();
                ArrayList<SmsMmsMessage> filteredMessages = new ArrayList<SmsMmsMessage>();

                // Holds the lock of the list object current at the start while iterating it.
                synchronized (allMessages) {
                    for (SmsMmsMessage message : allMessages) {
                        if (lower == null) {
                            filteredMessages.add(message);
                        } else if (message.getBody() != null && message.getBody().toLowerCase().contains(lower)) {
                            filteredMessages.add(message);
                        } else {
                            String dateString = DateFormat.format(dateFormat, message.getDate()).toString()
                                    .toLowerCase();
                            if (dateString.contains(lower)) {
                                filteredMessages.add(message);
                            }
                        }
                    }
                }

                results.values = filteredMessages;
                results.count = filteredMessages.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values leave the rows unchanged.
                if (results.values != null) {
                    setMessages((ArrayList<SmsMmsMessage>) results.values, true);
                }
            }

        }

    }

    /**
     * Handler bound to the thread that created the view; it moves new messages from any thread
     * onto that thread before the adapter is touched.
     */
    private class MessageListHandler extends Handler {

        public void addNewMessageItem(SmsMmsMessage msgObj) {
            Message msg = Message.obtain(this, 2, msgObj);
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // Code 2 is the only one sent; any other code is ignored.
            if (msg.what == 2) {
                adapter.addNewMessage((SmsMmsMessage) msg.obj);
            }
        }

    }

    /**
     * Static executor shared by every list instance, running each runnable on a new thread. A
     * runnable started while a worker is alive is queued and starts only when executeNext is
     * called.
     */
    private static class OrderedExecutor {

        private Thread workerThread;

        private Runnable runnable;

        private final LinkedBlockingQueue<Runnable> queue;

        public OrderedExecutor() {
            queue = new LinkedBlockingQueue<Runnable>();
        }

        /**
         * A runnable counts as already submitted when it is the live directly started one or is
         * waiting in the queue; matching uses equals, which is identity for anonymous runnables.
         */
        private boolean isQueued(Runnable runnable) {
            synchronized (queue) {
                return (workerThread != null && workerThread.isAlive() && runnable.equals(this.runnable))
                        || queue.contains(runnable);
            }
        }

        /**
         * Duplicates are dropped. Without a live worker the runnable starts at once and is
         * recorded as current; otherwise it waits for executeNext.
         */
        public void execute(Runnable runnable) {
            if (isQueued(runnable)) {
                return;
            }

            synchronized (queue) {
                if (workerThread == null || !workerThread.isAlive()) {
                    this.runnable = runnable;
                    workerThread = new Thread(runnable);
                    workerThread.start();
                } else {
                    queue.add(runnable);
                }
            }
        }

        /**
         * Starts the next queued runnable even while a worker is still alive. The caller runs on
         * the UI thread after posting, and the worker may not have ended yet. Because the runnable field is not
         * updated here, isQueued only recognises the first directly started runnable as running.
         */
        public void executeNext() {
            synchronized (queue) {
                if (!queue.isEmpty()) {
                    Runnable next = queue.poll();
                    if (next != null) {
                        workerThread = new Thread(next, "MessageListViewOrderedExecutor");
                        workerThread.setPriority(Thread.MIN_PRIORITY);
                        workerThread.start();
                    }
                }
            }
        }

        /**
         * Drops only a waiting runnable; one already running carries on.
         */
        public void remove(Runnable runnable) {
            synchronized (queue) {
                queue.remove(runnable);
            }
        }

    }

    /**
     * Shared by all instances, so reloads of different lists run one after another.
     */
    private static final OrderedExecutor EXECUTOR = new OrderedExecutor();

    private MessageOutboxDao outboxDb;

    private RingtonePickerListener ringtonePickerListener;

    private Context context;

    // contextual action mode callbacks
    private ContextualActionListener listener = null;
    /**
     * Popup currently shown and the id of its message, used to close the popup when the same
     * message is tapped again.
     */
    private Toast messageDetailToast;
    private long messageDetailToastId;

    // the adpater for messages
    private MessageListAdapter adapter;

    // callbacks to parrent activity
    private Callbacks callbacks = null;

    // used to resend failed messages
    private SendManager sendManager;

    /**
     * Conversation being shown; reload reads its thread id and recipients, and an empty load sets
     * its thread id to 0.
     */
    private Conversation conversation;

    /**
     * Written by the reload runnable on its worker thread before the messages are posted; getView
     * reads it to pick group layouts and sender handling.
     */
    private boolean isGroupChat = false;
    /**
     * Chooses bubble layouts and the pinned background colour.
     */
    private boolean useBubble = false;

    /**
     * Non-null while a reload's background part is pending or running; reload calls made meanwhile
     * are dropped.
     */
    private Runnable reloadRunnable;
    private ReadyListener readyListener;

    private BottomSheet bottomSheet;

    private boolean filterEnabled = false;

    /**
     * Y of the latest touch, used to place the detail popup near the finger.
     */
    private float touchPointY = 0f;

    private boolean wallpaperEnabled;

    /**
     * Id of the message to locate and scroll to after a reload; -1 means none.
     */
    private long selectedMessage = -1;
    /**
     * When positive, a reload selects and checks that message; reset to -1 when the contextual
     * mode ends and after each reload.
     */
    private long actionModeForMessageId = -1;

    /**
     * Ids whose check flags setMessages restores; null keeps the flags already on the messages.
     */
    private long[] selectedIds = null;
    private MessageListHandler handler = new MessageListHandler();

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // messages start at bottom
        setStackFromBottom(true);
        // Always-scroll transcript mode keeps the end in view as rows are added; it is turned off
        // while the contextual menu is open and back on for each new message or reload.
        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    /**
     * Asks for confirmation, then deletes the messages in the background behind a progress dialog
     * and removes their rows on the UI thread.
     */
    private void deleteMessages(final List<SmsMmsMessage> messages) {
        AlertDialog.Builder alertDialog = AlertUtil.createThemedDialog(getContext(),
                R.string.dialog_delete_title,
                R.string.dialog_delete_multiple_messages_text, true);
        alertDialog.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                final ProgressDialog progress = ProgressDialog.show(getContext(), null,
                        getContext()
                                .getString(R.string.progress_multiple_messages_delete_text), true,
                        false);

                new AsyncTask<SmsMmsMessage, Void, SmsMmsMessage[]>() {
                    @Override
                    protected SmsMmsMessage[] doInBackground(SmsMmsMessage... args) {

                        int remainingToDelete = args.length;
                        // need to go back to the list since all will be deleted
                        boolean completeConversation = remainingToDelete == adapter.allMessages.size();

                        for (SmsMmsMessage msgObj : args) {
                            // Only the last deletion gets the flag set: for three messages the
                            // values are false, false, true.
                            MessageManager.deleteMessage(getContext(), msgObj, --remainingToDelete == 0,
                                    true,
                                    completeConversation);
                        }

                        return args;
                    }

                    @Override
                    protected void onPostExecute(SmsMmsMessage[] result) {
                        // Runs on the UI thread, so rows can be removed here; a failing dismiss,
                        // for example after the window has gone, is ignored.
                        for (SmsMmsMessage msgObj : result) {
                            adapter.deleteMessage(msgObj);
                        }

                        try {
                            progress.dismiss();
                        } catch (Exception ex) {
                            // ignore
                        }

                    }
                }.execute(messages.toArray(new SmsMmsMessage[messages.size()]));
            }

        });

        alertDialog.setNegativeButton(R.string.button_cancel_text, null);
        alertDialog.show();
    }

    /**
     * Builds the contextual-action listener and registers it with the list through IcsUtil
     * together with the context menu resource.
     */
    @SuppressLint("NewApi")
    private void initActionBar() {
        listener = new ContextualActionListener() {

            @Override
            public void onActionItemClicked(MenuItem item) {

                // Gathered from allMessages, so checked messages hidden by a filter are included;
                // the list is newest first, so get(0) is the newest checked message.
                final List<SmsMmsMessage> checkedMessages = new ArrayList<SmsMmsMessage>();
                for (SmsMmsMessage msgObj : adapter.allMessages) {
                    if (msgObj.isChecked()) {
                        checkedMessages.add(msgObj);
                    }
                }

                // These actions act on one message; updateMenu hides them whenever more than one
                // is checked.
                if (item.getItemId() == R.id.showDetails || item.getItemId() == R.id.forwardMessage
                        || item.getItemId() == R.id.resendMessage
                        || item.getItemId() == R.id.copyMessage) {

                    if (checkedMessages.size() > 0) {
                        SmsMmsMessage smsMmsMessage = checkedMessages.get(0);

                        if (item.getItemId() == R.id.showDetails) {
                            showMessageDetailPopup(smsMmsMessage);
                        } else if (item.getItemId() == R.id.copyMessage) {
                            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                                    Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("message", smsMmsMessage.getBody());
                            clipboard.setPrimaryClip(clip);
                        } else {
                            // An MMS with attachments is passed by id. Otherwise attachment keys
                            // are read from the body and their links stripped, and only when there
                            // are none are map keys used, which also sets isAttachment so
                            // forwarding takes the attachment path.
                            long mmsMessageId = -1;

                            Intent i;

                            String bodyNew = smsMmsMessage.getBody();

                            boolean isAttachment = false;
                            boolean isMap = false;
                            ArrayList<String> attachmentKeys = new ArrayList<String>();

                            if (smsMmsMessage.isTypeMms() && smsMmsMessage.getAttachments() != null) {
                                mmsMessageId = smsMmsMessage.getId();
                            } else {
                                for (String key : MultimediaAttachment.getAttachmentKeys(smsMmsMessage
                                        .getBody())) {
                                    isAttachment = true;
                                    attachmentKeys.add(key);
                                }

                                if (isAttachment) {
                                    bodyNew = MultimediaAttachment.removeMultimediaLinks(bodyNew);
                                } else {
                                    for (String key : MultimediaAttachment.getMapsKeys(smsMmsMessage
                                            .getBody())) {
                                        isMap = true;
                                        bodyNew = MultimediaAttachment.removeMapLinks(bodyNew);
                                        attachmentKeys.add(key);
                                        isAttachment = true;
                                    }
                                }
                            }

                            // Resend goes to Callbacks and is dropped when none is set; forward
                            // opens the compose screen with the cleaned body plus either the
                            // attachment keys and location flag or the MMS id.
                            if (item.getItemId() == R.id.resendMessage) {
                                if (callbacks != null) {
                                    callbacks.resendMessage(mmsMessageId, attachmentKeys, isMap, bodyNew);
                                }
                            } else {
                                i = App.getIntentComposeMessage(getContext(), null, bodyNew);
                                if (isAttachment) {
                                    i.putExtra("attachment_keys", attachmentKeys);
                                    i.putExtra("is_type_location", isMap);
                                } else if (mmsMessageId > 0) {
                                    i.putExtra("mms_message_id", mmsMessageId);
                                }

                                getContext().startActivity(i);
                            }
                        }

                    }

                } else if (item.getItemId() == R.id.lockMessage
                        || item.getItemId() == R.id.unlockMessage) {
                    updateMessageLockState(checkedMessages, item.getItemId() == R.id.lockMessage);
                } else if (item.getItemId() == R.id.deleteMessage) {
                    deleteMessages(checkedMessages);
                }

            }

            @Override
            public void onCreate() {
                // Turns off transcript scrolling while messages are being selected, so data
                // changes do not jump the list to the bottom.
                setTranscriptMode(TRANSCRIPT_MODE_DISABLED);
            }

            @Override
            public void onDestroy() {
                // Clears the check flags of displayed messages only; messages a filter hides keep
                // theirs.
                actionModeForMessageId = -1;
                for (int i = 0; i < adapter.getCount(); i++) {
                    Object msg = adapter.getItem(i);
                    if (msg == null || !(msg instanceof SmsMmsMessage)) {
                        continue;
                    }

                    ((SmsMmsMessage)msg).setChecked(false);
                }
            }

            @Override
            public void onItemCheckedStateChanged(int position, long id, boolean checked) {
                // Positions past the end and rows that are not messages are ignored.
                if (position >= adapter.getCount()) {
                    return;
                }

                Object msg = adapter.getItem(position);
                if (!(msg instanceof SmsMmsMessage)) {
                    return;
                }

                SmsMmsMessage smsMmsMessage = (SmsMmsMessage)msg;
                smsMmsMessage.setChecked(checked);

                // Only a visible row is refreshed here; off-screen rows pick up the flag when
                // getView calls updateCheckedState.
                MessageView msgView = getMessageView(smsMmsMessage);
                if (msgView != null) {
                    msgView.updateCheckedState();
                }

                updateMenu();
            }

            @Override
            public void updateMenu() {
                // Recomputes menu visibility from the check flags in allMessages; nothing happens
                // until the contextual menu exists.
                Menu menu = getMenu();
                if (menu == null) {
                    return;
                }

                boolean showLock = false;
                boolean showUnlock = false;

                boolean showSubMenuItemsWithDetails = false;

                int checkedCount = 0;

                for (SmsMmsMessage smsMmsMessage : adapter.allMessages) {
                    if (smsMmsMessage.isChecked()) {
                        if (smsMmsMessage.isLocked()) {
                            showUnlock = true;
                        } else {
                            showLock = true;
                        }

                        checkedCount++;
                    }

                    // With two checked messages, one locked and one not, both lock flags come out
                    // true and are then cleared, and the single-message actions are hidden because
                    // the count is above 1.
                    if (checkedCount > 1) {
                        showSubMenuItemsWithDetails = true;
                    }
                }

                // show neither when locked and unlocked messages are mixed
                if (showLock && showUnlock) {
                    showLock = false;
                    showUnlock = false;
                }

                // Get the forward menu item in the MessageList
                MenuItem forwardMessageItem = menu.findItem(R.id.forwardMessage);
                MenuItem resendMessageItem = menu.findItem(R.id.resendMessage);
                MenuItem showDetails = menu.findItem(R.id.showDetails);
                MenuItem lockItem = menu.findItem(R.id.lockMessage);
                MenuItem unlockItem = menu.findItem(R.id.unlockMessage);
                MenuItem copyItem = menu.findItem(R.id.copyMessage);

                if (forwardMessageItem != null) {
                    forwardMessageItem.setVisible(!showSubMenuItemsWithDetails);
                }

                if (resendMessageItem != null) {
                    resendMessageItem.setVisible(!showSubMenuItemsWithDetails);
                }

                if (copyItem != null) {
                    copyItem.setVisible(!showSubMenuItemsWithDetails);
                }

                if (showDetails != null) {
                    showDetails.setVisible(!showSubMenuItemsWithDetails);
                }

                if (lockItem != null) {
                    lockItem.setVisible(showLock);
                }

                if (unlockItem != null) {
                    unlockItem.setVisible(showUnlock);
                }

            }
        };

        IcsUtil.getInstance(getContext()).createContextualMenu(this, R.menu.message_list_activity_context,
                listener);
    }

    /**
     * Decides whether two group-chat messages share a sender from the "number: " prefix of their
     * bodies. Both prefixed compare the numbers; neither prefixed counts as the same sender; with
     * only one prefixed, that number must equal the account's own number.
     */
    private boolean isMessageFromSameSender(SmsMmsMessage msgObj1, SmsMmsMessage msgObj2) {
        String msgObj2Body = msgObj2.getBody();
        // An MMS may have no body until its details are loaded. Only msgObj2 is loaded here, and
        // a message msgObj1 without a body counts as a different sender.
        if (msgObj1.getBody() == null) {
            return false;
        }
        if (msgObj2Body == null) {
            if (msgObj2.isTypeMms() && !msgObj2.isMmsDetailsLoaded()) {
                // Loads MMS details for msgObj2 so its body can be read.
                MessageManager.loadMmsDetails(context, msgObj2);
            }

            // recheck after loading detail again
            msgObj2Body = msgObj2.getBody();

            if (msgObj2Body == null) {
                return false;
            }
        }

        // Prefixes are read as the text before the first ": "; for "+4312: hi" and "+4312: ok"
        // both numbers are "+4312", so the result is true.
        int phoneSeperator1 = msgObj1.getBody().indexOf(": ");
        int phoneSeperator2 = msgObj2.getBody().indexOf(": ");

        if (phoneSeperator1 > 0 && phoneSeperator2 > 0) {
            String msgObj2Phonenumber = msgObj2.getBody().substring(0, phoneSeperator2);

            if (msgObj2Phonenumber.equals(msgObj1.getBody().substring(0, phoneSeperator1))) {
                return true;
            }
        } else if (phoneSeperator1 == -1 && phoneSeperator2 == -1) {
            return true;
        } else {
            String phoneNumber = phoneSeperator1 > 0 ? msgObj1.getBody().substring(0, phoneSeperator1) : msgObj2
                    .getBody().substring(0, phoneSeperator2);
            if (phoneNumber.equals(App.getAccountPreferences().getMsisdn())) {
                return true;
            }
        }

        return false;
    }

    /**
     * With sender set, a separator marks a change of sender; otherwise it marks a change between
     * incoming and outgoing. All calls here pass false.
     */
    private boolean shouldInsertSeparator(SmsMmsMessage msgObj1, SmsMmsMessage msgObj2, boolean sender) {
        if (sender) {
            return !isMessageFromSameSender(msgObj1, msgObj2);
        } else {
            boolean incoming = (msgObj1.getFolder() == 1);
            boolean prevIncoming = (msgObj2.getFolder() == 1);
            return incoming != prevIncoming;
        }
    }

    /**
     * Shows a progress dialog, stores the new lock state in the background only for messages whose
     * state differs, then redraws the rows.
     */
    private void updateMessageLockState(final List<SmsMmsMessage> messages, final boolean locked) {
        int stringId;
        if (locked) {
            stringId = R.string.progress_multiple_messages_lock_text;
        } else {
            stringId = R.string.progress_multiple_messages_unlock_text;
        }

        final ProgressDialog progress = ProgressDialog.show(getContext(), null,
                getContext().getString(stringId), true, false);

        new AsyncTask<SmsMmsMessage, Void, Void>() {

            @Override
            protected Void doInBackground(SmsMmsMessage... args) {
                for (SmsMmsMessage msgObj : args) {
                    if (msgObj.isLocked() != locked) {
                        msgObj.setLocked(locked);
                        MessageManager.setMessageLocked(getContext(), msgObj);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progress.dismiss();
                adapter.notifyDataSetChanged();
            }

        }.execute(messages.toArray(new SmsMmsMessage[messages.size()]));
    }

    /**
     * Ignores null messages, messages of other threads and calls made before a conversation is
     * set; the message goes through the handler so the adapter is changed on the handler's thread.
     */
    public void addNewMessage(SmsMmsMessage message) {
        if (conversation == null || message == null
                || message.getThreadId() != conversation.getThreadId()) {
            return;
        }

        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        handler.addNewMessageItem(message);
    }

    @Override
    protected ContextMenuInfo getContextMenuInfo() {
        // When the contextual mode belongs to a message scrolled out of view, the menu info points
        // at that message's position rather than at a visible row.
        if (actionModeForMessageId > 0) {
            int currentSelectedPosition = getSelectedMessagePosition();
            if (getFirstVisiblePosition() > currentSelectedPosition ||
                    getLastVisiblePosition() < currentSelectedPosition) {

                /*
                 * if selected item is not visible we will return a new AdapterContextMenuInfo and set the "selected"
                 * position to that item
                 */
                return new AdapterContextMenuInfo(this, currentSelectedPosition, currentSelectedPosition);
            }
        }

        return super.getContextMenuInfo();
    }

    public ContextualActionListener getContextualActionListener() {
        return listener;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public MessageListAdapter getMessageListAdapter() {
        return adapter;
    }

    /**
     * Searches only the attached child views, so a message scrolled out of view yields null.
     */
    public MessageView getMessageView(SmsMmsMessage message) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view != null && view instanceof MessageView) {
                MessageView msgView = (MessageView) view;
                if (msgView.getMessageObj().getId() == message.getId()) {
                    return msgView;
                }
            }
        }

        return null;
    }

    @Override
    public Drawable getPinnedBackground() {
        // With a wallpaper the pinned heading gets no background.
        if (wallpaperEnabled) {
            return null;
        }
        
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                int color = getContext().getResources().getColor(
                        useBubble ?
                                R.color.message_list_background_color :
                                R.color.window_background_color);
                // Opaque from the top down to 85 % of the height, then fading to fully transparent
                // at the bottom; at a height of 100 px the fade covers the last 15 px.
                LinearGradient lg = new LinearGradient(0, 0, 0, height,
                        new int[] {
                                color,
                                color,
                                Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)) },
                        new float[] {
                                0, 0.85f, 1f }, TileMode.MIRROR);
                return lg;
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        return p;
    }

    /**
     * Returns the row index of the selected message, counting headings and separators, or -1 when
     * it is unset or not among the rows.
     */
    public int getSelectedMessagePosition() {
        if (adapter != null && selectedMessage >= 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);

                if (item instanceof SmsMmsMessage) {
                    SmsMmsMessage smsMmsMessage = (SmsMmsMessage) item;

                    if (smsMmsMessage.getId() == selectedMessage) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A pending reload is submitted again, and the executor drops it when it is already
        // running or queued; with nothing pending the listener hears at once that the list is
        // ready.
        if (reloadRunnable != null) {
            EXECUTOR.execute(reloadRunnable);
        } else if (readyListener != null) {
            readyListener.onReady();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change closes the contact bottom sheet; failures while dismissing are
        // ignored.
        if (bottomSheet != null) {
            try {
                bottomSheet.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes a queued reload so it does not start for a detached view; one already running
        // still posts its result.
        if (reloadRunnable != null) {
            EXECUTOR.remove(reloadRunnable);
        }
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressLint("NewApi")
    public void onFinishInflate() {
        super.onFinishInflate();
        // The adapter is created only once inflation has finished, and the contextual menu is
        // registered after the adapter is set.
        adapter = new MessageListAdapter(this);

        setAdapter(adapter);

        setOnItemClickListener(this);

        initActionBar();

        setDivider(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only message views react, so taps on headings and separators do nothing.
        if (position <= adapter.getCount() && view instanceof MessageView) {
            final MessageView messageListItemView = (MessageView) view;
            final SmsMmsMessage message = messageListItemView.getMessageObj();

            // An MMS whose message type is 130 and whose download status is not 129 is set to 129,
            // redrawn, has its failed-download notification cleared and starts downloading;
            // further taps while the status is 129 are ignored.
            if (message.isTypeMms() && 130 == message.getMmsMessageType()) {
                if (message.getDownloadStatus() != 129) {
                    message.setDownloadStatus(129);
                    messageListItemView.updateView();
                    MessageNotification.clearMmsDownloadingFailedNotification(getContext(), message);
                    (new DownloadMmsTask(getContext())).execute(message);
                }
            } else if (MessageStatusDisplay
                    .isInFailureState(MessageSyncUtil.convertStatusToMysms(message
                            .getDeliveryStatus()))) {

                // A failed message is resent through its original routing taken from the sync
                // entry, and nothing happens when no entry exists. An MMS is resent directly,
                // while for an SMS the routing dialog, seeded with the original routing, lets the
                // user choose the carrier; the row is redrawn only when resending succeeds.
                MessageSyncEntry failedMessage = MessageSyncUtil.getMessage(getContext(), message);
                if (failedMessage != null) {
                    // set routing int to original selected one
                    int currentRouting = failedMessage.getOrigin();

                    if (message.isTypeMms()) {
                        if (sendManager.resendMessage(message, currentRouting)) {
                            messageListItemView.updateView();
                        }
                    } else {
                        RoutingButtonListener.selectRouting(getContext(),
                                message.getBody(), message.getThreadId(), currentRouting, false,
                                new RoutingCallback() {
                                    @Override
                                    public void onCarrierSelected(int carrierId, String carrierName,
                                            int routing) {
                                        if (sendManager.resendMessage(message, carrierId)) {
                                            messageListItemView.updateView();
                                        }
                                    }
                                });

                    }
                }
            } else {
                // Any other message toggles its detail popup.
                showMessageDetailPopup(message);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recorded before the list handles the event, so a popup opened by this tap is placed at
        // this touch.
        touchPointY = event.getY();

        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            // swallow exceptions from the list's touch handling
            return false;
        }
    }

    public void reload(long messageId) {
        // Sets the message to scroll to before loading.
        setSelectedMessage(messageId);
        reload();
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConversation(Conversation conversation) {
        // Reloads at once; with a null conversation reload only logs.
        this.conversation = conversation;
        reload();
    }

    public void setFilterEnabled(boolean enabled) {
        // Only sets the flag that performFilter reads; no filtering happens here.
        this.filterEnabled = enabled;
    }

    public void setOutboxDb(MessageOutboxDao outboxDb) {
        this.outboxDb = outboxDb;
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public void setRingtonePickerListener(RingtonePickerListener ringtonePickerListener) {
        this.ringtonePickerListener = ringtonePickerListener;
    }

    public void setSelectedMessage(long mid) {
        this.selectedMessage = mid;
    }

    public void setSendManager(SendManager sendManager) {
        this.sendManager = sendManager;
    }

    public void setUseBubble(boolean bubble) {
        this.useBubble = bubble;
    }

    public void setWallpaperEnabled(boolean wallpaperEnabled) {
        this.wallpaperEnabled = wallpaperEnabled;
    }

    /**
     * Shows, or closes when tapped again, a popup with the routing, delivery status, direction and
     * status date of a message; a null message is ignored.
     */
    public void showMessageDetailPopup(SmsMmsMessage msgObj) {
        if (msgObj == null) {
            return;
        }

        // Only SMS messages are looked up in the sync store; its entry supplies the routing and
        // the status date.
        MessageSyncEntry message = null;
        if (msgObj.isTypeSms()) {
            message = MessageSyncUtil.getMessage(getContext(), msgObj);
        }

        // Routing is the entry's origin, 0 without an entry, and fixed to 3 for MMS.
        int routing = message != null ? message.getOrigin() : 0;
        if (msgObj.isTypeMms()) {
            routing = 3;
        }

        // Any open popup is closed first; when it belonged to this same message the tap only
        // closes it.
        if (messageDetailToast != null) {
            messageDetailToast.cancel();
            if (messageDetailToastId == msgObj.getId()) {
                messageDetailToast = null;
                return;
            }
        }

        messageDetailToast = PopupUtil.createMessageDetailPopup(
                getContext(),
                routing,
                MessageSyncUtil.convertStatusToMysms(msgObj.getDeliveryStatus()),
                msgObj.getFolder() == 1,
                message != null && message.getDateStatus() != null ? message.getDateStatus() : msgObj
                        .getDate());

        // Centred, then moved by the touch Y minus the toast offset dimension; a touch at 600 px
        // with a 100 px offset gives a vertical offset of 500 px.
        messageDetailToast
                .setGravity(Gravity.CENTER, 0,
                        (int) touchPointY - getContext()
                        .getResources().getDimensionPixelSize(R.dimen.toast_offset));
        messageDetailToast.show();

        messageDetailToastId = msgObj.getId();
    }

    /**
     * Loads the conversation's messages on the shared executor and applies them on the handler's
     * thread; a call while a reload is pending is dropped and logged.
     */
    public void reload() {
        if (conversation == null) {
            if (logger.isInfoEnabled()) {
                logger.info("reload messages - with empty conversation called");
            }
            return;
        }
        
        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);

        final Conversation threadConversation = conversation;
        if (reloadRunnable == null) {
            reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    if (logger.isDebugEnabled()) {
                        logger.debug("reload messages - threadId: " + threadConversation.getThreadId());
                    }

                    // A conversation counts as a group chat when its recipient numbers form a
                    // group MMS or its first recipient is marked as a group chat.
                    if (MessageUtil.isGroupMms(conversation.getRecipients().getNumbers())) {
                        isGroupChat = true;
                    } else {
                        if (threadConversation.getRecipients().get(0).isGroupChat()) {
                            isGroupChat = true;
                        } else {
                            isGroupChat = false;
                        }
                    }

                    // Read on the worker thread, newest first, as setMessages expects.
                    final ArrayList<SmsMmsMessage> messages = MessageManager.getMessages(getContext(), threadConversation.getThreadId(), null);

                    // if there are no messages here this conversation is empty
                    if (messages.size() == 0) {
                        conversation.setThreadId(0);
                    }
                    
                    // Posts the result to the handler's thread, where the adapter may be changed.
                    handler.post(new Runnable() {

                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            adapter.setMessages(messages);

                            if (getContext() instanceof Activity) {
                                Activity activity = (Activity) getContext();
                                activity.setProgressBarIndeterminateVisibility(false);
                            }

                            // Restores the message that owned the contextual mode as the selected
                            // one, then checks its row when that position lies inside the list.
                            if (actionModeForMessageId > 0) {
                                setSelectedMessage(actionModeForMessageId);
                            }

                            int currentSelectedPosition = getSelectedMessagePosition();
                            if (actionModeForMessageId > 0 &&
                                    currentSelectedPosition > 0 &&
                                    currentSelectedPosition < getCount()) {

                                // check the view of the selected message
                                setItemChecked(currentSelectedPosition, true);
                            }

                            // scroll to the selected message
                            if (currentSelectedPosition > 1) {
                                // Only positions above 1 are scrolled to; 0, 1 and -1 leave the
                                // list at the bottom.
                                setSelection(currentSelectedPosition);
                            }

                            actionModeForMessageId = -1;

                            // notify we are ready
                            if (readyListener != null) {
                                readyListener.onReady();
                            }

                            // Starts the next queued reload only after this one has been applied.
                            EXECUTOR.executeNext();
                        }
                    });

                    // Cleared once the result is posted, even before it is applied, so a reload
                    // call after this point creates a new runnable.
                    reloadRunnable = null;
                }
            };

            // The activity's progress indicator shows while loading and is hidden in the posted
            // part.
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                activity.setProgressBarIndeterminateVisibility(true);
            }

            // reloads run one after another
            EXECUTOR.execute(reloadRunnable);
        } else {
            // A reload already pending covers this call, even if the conversation has changed
            // since it was created.
            if (logger.isDebugEnabled()) {
                logger.debug("ignore message list reload because one is already running for thread id: "
                        + conversation.getThreadId());
            }
        }
    }

}
