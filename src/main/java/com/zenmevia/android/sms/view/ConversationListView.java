/*
 * Shows the device's conversation threads as a list that can be filtered by contact name or number
 * and put into a multi-select mode for contextual actions and deletion. reload() loads
 * conversations on a worker thread and hands each list to the adapter on the UI thread through
 * handler. Each row bound in getView queues a job for the background ConversationHandler, which
 * resolves recipients, avatar and unread count and then posts a row refresh. Checked state lives
 * on the Conversation objects themselves, so the adapter, the contextual menu listener and the
 * selection methods all read and write the same flags. onFinishInflate must run before reload,
 * update or the selection methods, because it creates adapter, handler and convHandler.
 */
package com.zenmevia.android.sms.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.activity.MessageListActivity;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactList;
import com.zenmevia.android.sms.dialog.AutoDeleteWarningDialog;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.Conversation;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.net.sync.SyncService;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;
import com.zenmevia.android.sms.util.ics.IcsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ConversationListView extends ListView implements Themeable {
    /**
     * 30 days in milliseconds (30 × 24 × 60 × 60 × 1000 = 2,592,000,000); after the warning dialog
     * is shown, slow loads are not counted again until this much time has passed.
     */
    private static final long LIMIT_HIDE_INTERVAL = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Slow loads are counted per warning: the stored count runs 0, 1, 2, and the third slow load
     * shows the dialog and resets the count to 0.
     */
    private static final long LIMIT_WARNING_COUNT = 3;
    /**
     * A first conversation load that takes longer than 3000 ms counts as slow.
     */
    private static final long LIMIT_WARNING_TIMEOUT = 3000L;
    private ConversationAdapter adapter;
    private boolean avatarsEnabled;
    private ConversationHandler convHandler;
    private MysmsTheme theme;
    /**
     * Thread of the current reload; a new load starts only when this is null or has finished.
     */
    private Thread workerThread;
    /**
     * Thread ids to mark as checked the next time setConversations receives a list; null or empty
     * leaves the existing checked flags untouched.
     */
    private long[] selectedIds = null;
    /**
     * Set only in initActionBar; setConversations refreshes the contextual menu through it when it
     * is non-null.
     */
    private IcsUtil.ContextualActionListener listener = null;
    private boolean checkMode = false;
    /**
     * Becomes true after the first reload, so the slow-load check and the early list are done only
     * once per view.
     */
    private boolean initialized = false;
    /**
     * Created in onFinishInflate on the inflating (UI) thread; worker threads post their results
     * back through it.
     */
    private Handler handler;
    private RingtonePickerListener ringtonePickerListener;
    /**
     * Set to null on detach, so onAttachedToWindow knows it has to start a new one.
     */
    private HandlerThread handlerThread;

    public ConversationListView(Context context) {
        super(context);
    }

    public ConversationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Receives the number of the single selected recipient when the set-ringtone action is chosen;
     * while none is set, that menu item stays hidden.
     */
    public interface RingtonePickerListener {
        public void onPickRingtone(String recipient);
    }

    /**
     * Pairs a conversation with the row that shows it, so the background job can refresh that row
     * when it is done.
     */
    private class Data {
        private Conversation conversation;
        private ConversationListItemView view;
    }

    /**
     * Runs on the background HandlerThread started in onFinishInflate or on reattach, so recipient lookup, avatar
     * loading and unread counting stay off the UI thread; the row refresh is posted back through
     * handler.
     */
    private class ConversationHandler extends Handler {
        public ConversationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final Data data = (Data) msg.obj;

            List<Contact> recipients = data.conversation.getRecipients();
            // The recipient list is cleared when present and resolved again; the list is read
            // afresh afterwards, since it may not have existed before.
            if (recipients != null) {
                recipients.clear();
            }
            MessageManager.resolveConversationRecipients(getContext(), data.conversation);
            recipients = data.conversation.getRecipients();
            // The avatar is fetched only when avatars are enabled, the conversation has exactly
            // one recipient and that avatar is not loaded yet, so rebinding the same row does not
            // load it again.
            if (avatarsEnabled && recipients != null && recipients.size() == 1 && !recipients.get(0).isAvatarLoaded()) {
                Contact contact = recipients.get(0);
                App.getContactManager().loadAvatar(contact);
            }

            // An unread count of -1 means it has not been computed yet, so unread messages are
            // queried only once per conversation; a null result is stored as 0.
            if (data.conversation.hasUnreadMessages() && data.conversation.getUnreadMessageCount() == -1) {
                List<SmsMmsMessage> msgs = MessageManager.getUnreadMessages(getContext(),
                        data.conversation.getThreadId());
                data.conversation.setUnreadMessageCount(msgs == null ? 0 : msgs.size());
            }

            // Row views must be touched on the UI thread, so the refresh is posted there instead
            // of run on the looper thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    data.view.update();
                }
            });
        }
    }

    /**
     * allConversations holds the full list last set; conversations holds what is shown, which is
     * either the same list or the result of the current filter.
     */
    private class ConversationAdapter extends BaseAdapter implements Filterable {
        private ArrayList<Conversation> conversations;
        private ArrayList<Conversation> allConversations;
        private ConversationFilter filter = new ConversationFilter();

        @Override
        public int getCount() {
            // Before the first setConversations the list is null and the adapter reports no rows.
            return conversations == null ? 0 : conversations.size();
        }

        @Override
        public Conversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            Conversation conv = getItem(position);
            // The thread id is used as the row id, and the click listener passes it on as the
            // threadId extra.
            return conv.getThreadId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Conversation conv = getItem(position);

            // Only new rows are inflated and themed here; recycled rows keep their earlier theme,
            // and applyTheme re-themes the rows that are currently attached.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.conversation_list_item_view, parent,
                        false);
                if (theme != null) {
                    ((ConversationListItemView) convertView).applyTheme(theme);
                }
            }

            // The number type is shown when another conversation's single recipient is the same
            // saved contact (id > 0). For example, if contact 7 owns threads 3 and 5 with
            // different numbers, both rows show the type. Conversations that throw during the
            // comparison are skipped.
            boolean showNumberType = false;
            if (conv.getRecipients() != null && conv.getRecipients().size() == 1) {
                Contact contact = conv.getRecipients().get(0);
                if (contact != null && contact.getId() > 0) {
                    for (Conversation c : allConversations) {
                        try {
                            if (c.getThreadId() != conv.getThreadId()) {
                                List<Contact> r = c.getRecipients();
                                if (r != null && r.size() == 1 && r.get(0) != null) {
                                    if (r.get(0).getId() == contact.getId()) {
                                        showNumberType = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            ConversationListItemView view = ((ConversationListItemView) convertView);
            view.setAvatarEnabled(avatarsEnabled);
            view.setConversation(conv);
            view.setCheckMode(checkMode);
            view.setShowNumberType(showNumberType);
            if (avatarsEnabled) {
                view.updateAvatar();
            }

            // Every bind queues a lookup job, so recipients are resolved again each time a row is
            // shown.
            Data data = new Data();
            data.view = view;
            data.conversation = conv;

            Message msg = convHandler.obtainMessage();
            msg.obj = data;
            // Front of the queue, so the most recently bound rows are handled before older pending
            // jobs.
            convHandler.sendMessageAtFrontOfQueue(msg);

            return convertView;
        }

        public void setConversations(ArrayList<Conversation> conversations) {
            // Restores a saved selection: each conversation is checked only if its thread id is in
            // selectedIds. For example, selectedIds {4, 9} over threads 3, 4, 9 checks 4 and 9 and
            // unchecks 3.
            if ((selectedIds != null) && (conversations != null) && (selectedIds.length > 0)) {
                for (Conversation conv : conversations) {

                    boolean selected = false;

                    for (long id : selectedIds) {
                        if (conv.getThreadId() == id) {
                            selected = true;
                            break;
                        }
                    }

                    ((Conversation) conv).setChecked(selected);
                }
            }

            // The full list is replaced before filtering, so a running filter works on the new
            // data.
            allConversations = conversations;

            // With a text filter active, setting the current text again reruns the filter, and its
            // results replace conversations later through publishResults; without a filter, the
            // new list is shown at once.
            if (ConversationListView.this.isTextFilterEnabled()) {
                ConversationListView.this.setFilterText(ConversationListView.this.getTextFilter().toString());
            } else {
                this.conversations = conversations;
                notifyDataSetChanged();
            }

            if (listener != null) {
                listener.updateMenu();
            }
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private class ConversationFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Text that I18n accepts as a number is normalized and matched as a substring of
                // each recipient's normalized number. Any other text is matched case-insensitively
                // at a word start: "an" matches "Anna" and "Mary Ann" but not "Joanna".
                String filter = null;
                Pattern patternName = null;
                if (constraint != null && constraint.length() > 0) {
                    if (I18n.isMsisdnAllowed(constraint.toString())) {
                        filter = I18n.normalizeMsisdn(constraint.toString());
                    } else {
                        // The constraint is quoted, so regex characters in it are matched
                        // literally.
                        patternName = Pattern.compile("\\b" + Pattern.quote(constraint.toString().trim()), Pattern.CASE_INSENSITIVE);
                    }
                } else {
                    // An empty constraint switches text filtering off, and every conversation
                    // passes.
                    ConversationListView.this.setTextFilterEnabled(false);
                }
                FilterResults results = new FilterResults();

                ArrayList<Conversation> conversations = new ArrayList<Conversation>();
                // Locks the full list object while it is read; performFiltering runs on the
                // Filter's own worker thread, not the UI thread.
                synchronized (allConversations) {
                    for (Conversation conversation : allConversations) {
                        if (filter == null && patternName == null) {
                            conversations.add(conversation);
                        } else {
                            // Recipients are resolved here when missing, so a conversation whose
                            // row has not been bound yet can still match.
                            if (conversation.getRecipients() == null) {
                                MessageManager.resolveConversationRecipients(getContext(), conversation);
                            }
                            // A conversation is added at most once, on its first matching
                            // recipient.
                            for (Contact contact : conversation.getRecipients()) {
                                if (patternName != null && contact.getName() != null
                                        && patternName.matcher(contact.getName()).find()) {
                                    conversations.add(conversation);
                                    break;
                                } else if (patternName == null && contact.getNumber() != null
                                        && I18n.normalizeMsisdn(contact.getNumber()).contains(filter)) {
                                    conversations.add(conversation);
                                    break;
                                }
                            }
                        }
                    }
                }
                results.values = conversations;
                results.count = conversations.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so the shown list is swapped where the ListView reads it.
                conversations = (ArrayList<Conversation>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFinishInflate() {
        // Setup order matters: the adapter, the background looper and the UI handler must all
        // exist before the first reload or getView.
        super.onFinishInflate();
        adapter = new ConversationAdapter();
        setAdapter(adapter);

        startHandlerThread();
        handler = new Handler();

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (checkMode) {
                    Conversation conv = adapter.getItem(position);
                    conv.setChecked(!conv.isChecked());
                    adapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(getContext(), MessageListActivity.class);
                    intent.putExtra("threadId", id);
                    getContext().startActivity(intent);
                }
            }
        });

        // The contextual selection menu is wired up only when the action bar is in use; otherwise
        // listener stays null.
        if (IcsUtil.useActionBar()) {
            initActionBar();
        }
    }

    private void startHandlerThread() {
        // Background priority keeps the per-row lookups from competing with the UI thread.
        handlerThread = new HandlerThread("ConversationHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        convHandler = new ConversationHandler(handlerThread.getLooper());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After inflation the thread is already running; only a reattach after a detach needs a
        // new one.
        if (handlerThread == null) {
            startHandlerThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handlerThread != null) {
            // Quitting stops the looper, so row jobs still queued are not handled.
            handlerThread.quit();
            handlerThread = null;
        }
        super.onDetachedFromWindow();
    }

    public void setRingtonePickerListener(RingtonePickerListener ringtonePickerListener) {
        this.ringtonePickerListener = ringtonePickerListener;
    }

    /**
     * Redraws the rows with the current data without loading anything.
     */
    public void update() {
        adapter.notifyDataSetChanged();
    }

    public void reload() {
        // A call made while a load is still running is ignored.
        if (workerThread == null || !workerThread.isAlive()) {
            setProgressBarVisibility(true);

            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // start is used both to time the first load and as the timestamp stored when
                    // the warning is shown.
                    long start = System.currentTimeMillis();
                    AccountPreferences prefs = App.getAccountPreferences();

                    final ArrayList<Conversation> conversations = MessageManager.getConversationList(getContext(),
                            true, true);

                    // Slow loads are counted only while no sync is running and more than 30 days
                    // have passed since the warning was last shown; for example, a last-shown
                    // value of 0 passes this test.
                    boolean check = (!SyncService.isSyncActive())
                            && (prefs.getAutoDeleteLowWarningLastShown() + LIMIT_HIDE_INTERVAL < start);

                    if (!initialized) {
                        boolean showWarning = false;

                        // The elapsed time covers only the first getConversationList call above.
                        if (check && (System.currentTimeMillis() - start > LIMIT_WARNING_TIMEOUT)) {
                            int count = prefs.getConversationsLoadTimeoutCount();

                            // the warning is shown on every LIMIT_WARNING_COUNT-th slow load
                            if (count == LIMIT_WARNING_COUNT - 1) {
                                count = 0;
                                showWarning = true;
                            } else {
                                ++count;
                            }

                            prefs.setConversationsLoadTimeoutCount(count);
                        }

                        if (showWarning) {
                            // Storing the time suppresses further counting for the next 30 days
                            // through check.
                            prefs.setAutoDeleteLowWarningLastShown(start);
                        }

                        final boolean showDialog = showWarning;
                        // The dialog and the first list are posted to the UI thread, where the
                        // adapter and dialogs must be used.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (showDialog) {
                                    new AutoDeleteWarningDialog(getContext()).show();
                                }
                                adapter.setConversations(conversations);
                            }
                        });
                        initialized = true;
                    }

                    // The second load always runs; its list replaces the first one and hides the
                    // progress indicator.
                    final ArrayList<Conversation> conversationsFull = MessageManager.getConversationList(getContext(),
                            true, false);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setConversations(conversationsFull);
                            setProgressBarVisibility(false);
                        }
                    });
                }
            });
            workerThread.start();
        }
    }

    public Conversation getConversation(int position) {
        return adapter.getItem(position);
    }

    public boolean getAvatarsEnabled() {
        return avatarsEnabled;
    }

    public void setAvatarsEnabled(boolean avatarsEnabled) {
        this.avatarsEnabled = avatarsEnabled;
    }

    private void setProgressBarVisibility(boolean visible) {
        // The progress indicator is changed only when the view is hosted directly by an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setProgressBarIndeterminateVisibility(visible);
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        // The theme is kept for rows inflated later; rows already attached are themed now.
        this.theme = theme;

        for (int i = 0; i < getChildCount(); i++) {
            ((ConversationListItemView) getChildAt(i)).applyTheme(theme);
        }
    }

    /**
     * Builds the contextual menu callbacks; every loop in them walks only the displayed list, so
     * rows hidden by a filter are never affected.
     */
    private void initActionBar() {
        listener = new IcsUtil.ContextualActionListener() {
            @Override
            public void onCreate() {
                Menu menu = getMenu();
                MysmsTheme.setMenuIcon(menu, R.id.deleteThread, theme, R.drawable.ab_content_discard);
                MysmsTheme.setMenuIcon(menu, R.id.callContact, theme, R.drawable.ab_call);
                MysmsTheme.setMenuIcon(menu, R.id.addContact, theme, R.drawable.ab_add_person);
                MysmsTheme.setMenuIcon(menu, R.id.viewContact, theme, R.drawable.ab_person);
                MysmsTheme.setMenuIcon(menu, R.id.setRingtone, theme, R.drawable.ab_set_sound);
            }

            @Override
            public void onDestroy() {
                // Leaving the contextual mode unchecks every displayed conversation.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Conversation conv = adapter.getItem(i);
                    if (conv != null) {
                        conv.setChecked(false);
                    }
                }
            }

            @Override
            public void onItemCheckedStateChanged(int position, long id, boolean checked) {
                // Only the affected row is refreshed, if it is on screen: position minus the first
                // visible position gives its child index, so position 12 with first visible 10 is
                // child 2.
                Conversation msg = adapter.getItem(position);
                if (msg != null) {
                    msg.setChecked(checked);

                    View view = getChildAt(position - getFirstVisiblePosition());
                    if (view != null) {
                        if (view instanceof ConversationListItemView) {
                            ((ConversationListItemView) view).updateCheckedState();
                        }
                    }
                }
                updateMenu();
            }

            @Override
            public void updateMenu() {
                // Counts checked conversations and stops counting at the second; sel ends up as
                // one of the checked conversations.
                Menu menu = getMenu();

                if (menu != null) {
                    boolean hasMultiple = false;
                    int c = 0;
                    Conversation sel = null;

                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (!hasMultiple) {
                            Conversation conv = adapter.getItem(i);
                            if ((conv != null) && conv.isChecked()) {
                                sel = conv;
                                c++;
                            }

                            if (c > 1) {
                                hasMultiple = true;
                            }
                        }
                    }

                    boolean allowed = false;
                    boolean contactExists = false;
                    String name = null;
                    String number = null;

                    // With nothing checked, the menu items keep the state they already had.
                    if (sel != null) {
                        ContactList recipients = sel.getRecipients();
                        // A conversation with several recipients is treated like a multiple
                        // selection, so the single-contact actions are hidden.
                        if (recipients.size() == 1) {
                            Contact contact = recipients.get(0);
                            if (contact.getNumber() != null && I18n.isMsisdnAllowed(contact.getNumber())) {
                                allowed = true;
                            }
                            name = contact.getName();
                            number = contact.getNumber();
                            if (contact.getId() > 0) {
                                contactExists = true;
                            }
                        } else {
                            hasMultiple = true;
                        }

                        MenuItem callContact = menu.findItem(R.id.callContact);
                        MenuItem addContact = menu.findItem(R.id.addContact);
                        MenuItem viewContact = menu.findItem(R.id.viewContact);
                        MenuItem ringtone = menu.findItem(R.id.setRingtone);

                        // Ringtone needs a single selection and a listener; call needs an allowed
                        // number; add is shown for unsaved contacts and view for saved ones (id >
                        // 0).
                        if (ringtone != null) {
                            ringtone.setVisible(!hasMultiple && ringtonePickerListener != null);
                        }
                        if (callContact != null) {
                            callContact.setVisible(allowed && !hasMultiple);
                            callContact.setTitle(getContext().getString(R.string.context_menu_call_contact_text, name));
                        }
                        if (addContact != null) {
                            addContact.setVisible(!contactExists && !hasMultiple);
                            addContact.setTitle(getContext().getString(R.string.context_menu_add_contact_text, number));
                        }
                        if (viewContact != null) {
                            viewContact.setVisible(contactExists && !hasMultiple);
                            viewContact.setTitle(getContext().getString(R.string.context_menu_view_contact_text, name));
                        }
                    }
                }
            }

            @Override
            public void onActionItemClicked(MenuItem item) {
                // Delete acts on all checked conversations; the contact actions act on the first
                // recipient of the first checked conversation in display order.
                switch (item.getItemId()) {
                case R.id.deleteThread:
                    deleteSelectedThreads();
                    break;
                case R.id.callContact:
                case R.id.addContact:
                case R.id.viewContact:
                case R.id.setRingtone:
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Conversation conv = adapter.getItem(i);
                        if ((conv != null) && conv.isChecked()) {
                            Contact contact = conv.getRecipients().get(0);

                            if (item.getItemId() == R.id.callContact) {
                                getContext().startActivity(App.getIntentContactDial(contact));
                            } else if (item.getItemId() == R.id.addContact) {
                                getContext().startActivity(App.getIntentContactAdd(contact));
                            } else if (item.getItemId() == R.id.viewContact) {
                                getContext().startActivity(App.getIntentContactView(contact));
                            } else if (item.getItemId() == R.id.setRingtone && ringtonePickerListener != null) {
                                ringtonePickerListener.onPickRingtone(contact.getNumber());
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        };

        IcsUtil.getInstance(getContext()).createContextualMenu(this, R.menu.conversation_list_activity_context, listener);
    }

    /**
     * Collects the checked conversations among the displayed rows, asks for confirmation, deletes
     * them on a worker thread behind a non-cancelable progress dialog, then leaves check mode and
     * reloads. With nothing checked, it only leaves check mode.
     */
    public void deleteSelectedThreads() {
        final List<Conversation> deleteConversations = new ArrayList<Conversation>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Conversation conv = adapter.getItem(i);
            if (conv != null) {
                if (conv.isChecked()) {
                    deleteConversations.add(conv);
                }
            }
        }
        if (deleteConversations.size() > 0) {
            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(R.string.dialog_delete_multiple_threads_text)
                    .setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ProgressDialog progress = ProgressDialog.show(getContext(), null, getContext()
                                    .getString(R.string.progress_multiple_threads_deleting_text), true, false);

                            // Created in the click callback on the UI thread, so the completion
                            // work is posted back there.
                            final Handler handler = new Handler();

                            new Thread() {
                                public void run() {
                                    for (Conversation conv : deleteConversations) {
                                        MessageManager.deleteConversation(getContext(), conv.getThreadId(), true);
                                    }

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                            // Check mode ends before reloading; the reloaded list
                                            // comes from new Conversation objects.
                                            checkMode = false;
                                            reload();
                                        }
                                    });
                                }
                            }.start();
                        }
                    }).setNegativeButton(R.string.button_cancel_text, null).show();
        } else {
            hideCheckboxes();
        }
    }

    public void showCheckboxes() {
        // Checked flags are left as they are; only the rows are redrawn with checkboxes.
        checkMode = true;
        adapter.notifyDataSetChanged();
    }

    public void hideCheckboxes() {
        // Clears the flags across the full list, including conversations hidden by a filter.
        checkMode = false;
        for (Conversation conv : adapter.allConversations) {
            conv.setChecked(false);
        }
        adapter.notifyDataSetChanged();
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    /**
     * The ids are applied on the next setConversations call.
     */
    public void setSelectedIds(long[] selectedIds) {
        this.selectedIds = selectedIds;
    }

    public long[] getSelectedIds() {
        // Collects checked thread ids from the full list in list order; the result is an empty
        // array when nothing is checked or no list has been loaded.
        List<Long> ids = new ArrayList<Long>();

        if (adapter != null && adapter.allConversations != null) {
            for (Conversation conv : adapter.allConversations) {
                if (conv.isChecked()) {
                    ids.add(conv.getThreadId());
                }
            }
        }
        long[] ret = new long[ids.size()];
        for (int i = 0; i < ids.size(); ++i) {
            ret[i] = ids.get(i).longValue();
        }
        return ret;
    }
}
