/*
 * Runs a two-way sync of SMS messages between the device's message store and the server's user
 * message sync endpoint. startSync is the entry point: it reads the mode from the intent, runs a
 * set of checks that may stop early, runs the initial sync once, does full-sync housekeeping, and
 * then calls sync. sync loops through request rounds that push local sync entries, send acks for
 * server changes applied in the previous round, apply new server syncs and record server acks,
 * until nothing is left on either side. Each round holds a static lock that lock(String) can take
 * to hold syncs back for up to a minute. Thread ids touched during a run are collected and their
 * conversations refreshed at the end.
 */
package com.zenmevia.android.sms.net.sync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountManager;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.activity.DialogContainerActivity;
import com.zenmevia.android.sms.activity.DialogContainerActivity.DialogType;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.Conversation;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.MessageNotification;
import com.zenmevia.android.sms.messaging.MessageSyncEntry;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.messaging.outbox.MessageOutbox;
import com.zenmevia.android.sms.messaging.outbox.MessageOutboxDb;
import com.zenmevia.android.sms.net.ConnectivityReceiver;
import com.zenmevia.android.sms.net.api.UserMessageSyncEndpoint;
import com.zenmevia.android.sms.net.c2dm.C2DMRegistration;
import com.zenmevia.android.sms.util.DatabaseHelper;
import com.zenmevia.android.sms.util.MessageSyncUtil;
import com.zenmevia.api.domain.userMessage.UserMessageSync;
import com.zenmevia.api.domain.userMessage.UserMessageSyncAck;
import com.zenmevia.api.domain.userMessage.UserMessageSyncRequest;
import com.zenmevia.api.domain.userMessage.UserMessageSyncResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The instance fields are only set inside startSync, so every other method relies on startSync
 * having run first on the same instance.
 */
public class MessageSyncAction extends SyncAction {

    /**
     * Read from resources when the class loads; it caps both the local entries sent per request
     * and the server syncs asked for, except in PUSH mode.
     */
    private static final int MESSAGES_PER_REQUEST = App.getContext().getResources().getInteger(R.integer.sync_message_sync_limit);
    /**
     * 1000 * 60 ms, so an external lock is released after at most one minute.
     */
    private static final int AUTO_UNLOCK_TIMEOUT = 1000 * 60;

    /**
     * The sync mode extra must be the exact name of a SyncMode constant, or startSync logs an
     * error and does nothing.
     */
    public static final String INTENT_EXTRA_SYNC_MODE = "sync_mode";
    public static final String INTENT_EXTRA_FULL_SYNC = "full_sync";
    public static final String INTENT_EXTRA_MANUAL_SYNC = "manual_sync";

    /**
     * Per the checks in sync: FULL pushes local changes and applies server changes, GET only
     * applies server changes, and PUSH only sends local changes and handles the server's acks.
     */
    public enum SyncMode {
        FULL,
        GET,
        PUSH,
    }

    /**
     * Shared by all instances: sync holds it for each request round, and lock(String) holds it
     * from outside.
     */
    private static SyncLock lock = new SyncLock();
    /**
     * The auto-unlock timer thread; it is read and written under lockObject.
     */
    private static Thread lockThread = null;
    private static Object lockObject = new Object();

    private Context context;
    private AccountPreferences prefs;
    /**
     * Thread ids whose messages changed during one sync call; it is reset at the start of each
     * call and consumed by updateThreads() at the end.
     */
    private HashSet<Long> updateThreads;

    public MessageSyncAction() {
    }

    /**
     * A non-reentrant binary lock built on the object's monitor, so a second lock() call from the
     * thread already holding it blocks until someone else unlocks.
     */
    private static class SyncLock {

        private boolean locked = false;

        public synchronized void lock() {
            // Interrupts while waiting are remembered rather than thrown, so lock() always returns
            // with the lock held; the interrupt flag is set again afterwards so callers can still
            // see it.
            boolean interrupted = false;
            while (locked) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            locked = true;
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        public synchronized void unlock() {
            locked = false;
            // Waking one waiter is enough because only one can take the lock, and the while loop
            // in lock() re-checks the flag after waking.
            notify();
        }
    }

    //blocks message syncs until unlock() is called or the auto unlock timeout has passed
    public static void lock(String who) {
        // Blocks until a running sync round releases the lock, so a caller never gets in while a
        // request round is in progress.
        lock.lock();
        // At most one timer thread exists at a time; when one is already running, no new one is
        // started.
        synchronized (lockObject) {
            if (MessageSyncAction.lockThread == null) {
                // The finally block runs whether the sleep ends or is interrupted by unlock(), so
                // the lock is released and lockThread cleared in both cases.
                MessageSyncAction.lockThread = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(AUTO_UNLOCK_TIMEOUT);
                        }
                        catch (InterruptedException e) {
                        }
                        finally {
                            lockThread = null;
                            lock.unlock();
                        }
                    }
                };
                lockThread.start();
            }
        }
    }

    /**
     * Releases the lock only indirectly: interrupting the timer makes its finally block call
     * lock.unlock(). When no timer thread is running, this call does nothing.
     */
    public static void unlock() {
        synchronized (lockObject) {
            if (lockThread != null) {
                lockThread.interrupt();
                // Cleared here as well as in the timer's finally block, so a lock() call that
                // follows at once can start a new timer.
                lockThread = null;
            }
        }
    }

    /**
     * Checks run in a fixed order and each may stop the sync: a valid mode, no unconfirmed mass
     * deletion, cloud services on, and a network connection. Only then do the initial sync, the
     * full-sync housekeeping and the sync loop run.
     */
    @Override
    public void startSync(Intent intent) {
        this.context = App.getContext();
        this.prefs = App.getAccountPreferences();

        SyncMode syncMode;
        try {
            // valueOf throws on a null or unknown name, so an intent with no mode extra ends here
            // after logging.
            syncMode = SyncMode.valueOf(intent.getStringExtra(INTENT_EXTRA_SYNC_MODE));
        } catch (Exception e) {
            App.error("invalid sync mode",e);
            return;
        }

        // As long as a detected mass deletion is unconfirmed, every sync attempt stops here and
        // shows the dialog again.
        if (prefs.isMassDeleteDetected() && !prefs.isMassDeleteConfirmed()) {
            DialogContainerActivity.showDialog(context, DialogType.MASS_DELETION, null);
            return;
        }

        boolean manualSync = intent.getBooleanExtra(INTENT_EXTRA_MANUAL_SYNC, false);
        boolean fullSync = intent.getBooleanExtra(INTENT_EXTRA_FULL_SYNC, false);
        // With cloud services off, only the local removal of old messages is done on a full sync;
        // nothing is sent or recorded as pending.
        if (!prefs.useCloudServices()) {
            if (fullSync) {
                MessageManager.deleteOldMessages(context);
            }
            return;
        }

        // Offline: the mode is stored as pending and nothing else happens.
        if (!ConnectivityReceiver.isConnected(context)) {
            prefs.setPendingMessageSync(syncMode);
            return;

        }

        // The notification appears for manual syncs and for every sync until the initial sync is
        // complete; an automatic sync after that runs without one.
        boolean showNotification = true;
        if (!manualSync && prefs.isInitialMessageSyncComplete()) {
            showNotification = false;
        }

        if (showNotification) {
            MessageNotification.showSyncNotification(context, R.string.sync_messages);
        }

        try {
            //ensure c2dm registration is correct
            C2DMRegistration.checkC2dmRegistration();

            // A regular sync never runs before the initial sync has succeeded; a failed or
            // interrupted initial sync leaves the mode pending.
            if (!prefs.isInitialMessageSyncComplete()) {
                if (!initialMessageSync()) {
                    prefs.setPendingMessageSync(syncMode);
                    return;
                }
            }

            // Full-sync housekeeping: old messages and invalid entries are removed and messages
            // without entries get one before the mass deletion check. A positive check returns
            // before sync, so nothing is pushed until the user confirms.
            if (fullSync) {
                MessageManager.deleteOldMessages(context);
                MessageSyncUtil.deleteInvalidEntries(context);
                checkMissingSyncEntries();
                if (MessageSyncUtil.checkMassDeletion(context)) {
                    prefs.setMassDeleteDetected(true);
                    prefs.setMassDeleteConfirmed(false);
                    DialogContainerActivity.showDialog(context, DialogType.MASS_DELETION, null);
                    return;
                }
            }

            // A successful sync also clears both mass deletion flags, so a confirmed deletion no
            // longer blocks syncs.
            if (sync(syncMode)) {
                prefs.setMessageSyncCompleted(syncMode);
                prefs.setLastMessageSyncTime(System.currentTimeMillis());
                if (prefs.isMassDeleteDetected()) {
                    prefs.setMassDeleteDetected(false);
                    prefs.setMassDeleteConfirmed(false);
                }
            } else {
                prefs.setPendingMessageSync(syncMode);
            }

        } finally {
            // In the finally block so the notification is hidden on early returns and exceptions
            // inside the try as well.
            if (showNotification) {
                MessageNotification.hideSyncNotification(context, R.string.sync_messages);
            }
        }
    }

    /**
     * Identifies a server sync by its server id, device id and operation; its equals is what
     * List.contains uses to spot repeats.
     */
    private class SyncData {

        private int messageId;
        private int deviceMessageId;
        private int operation;

        public SyncData(UserMessageSync sync) {
            this.messageId = sync.getMessageId();
            this.deviceMessageId = sync.getDeviceMessageId();
            this.operation = sync.getOperation();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof SyncData) {
                SyncData d = (SyncData) o;
                return d.messageId == messageId
                    && d.deviceMessageId == deviceMessageId
                    && d.operation == operation;
            }
            return false;
        }
    }

    /**
     * Each round sends pending local syncs and the acks for server syncs applied in the previous
     * round, then applies the response. Returns true once a round has nothing to push, nothing to
     * ack and no server syncs; returns false on a server error code, when every server sync
     * failed, or on any exception.
     */
    private boolean sync(SyncMode mode) {
        // Acks built in one round only go out with the next request, so a round that applies
        // server syncs always leads to another round.
        UserMessageSyncAck[] localAck = null;
        UserMessageSync[] localSyncs = null;
        UserMessageSync[] serverSyncs = null;
        List<SyncData> handledSyncs = new ArrayList<SyncData>();

        updateThreads = new HashSet<Long>();
        int deviceId = this.prefs.getDeviceId();
        // Both values are read once and sent unchanged in every round of this call.
        boolean unreliable = prefs.isSyncUnreliable();
        try {
            // Fixed for the whole loop. During initialMessageSync the flag is still unset, so its
            // sync(GET) requests are marked initial.
            boolean isInitialSync = !prefs.isInitialMessageSyncComplete();
            boolean isFirstLoop = true;
            while (true) {
                lock.lock();
                try {
                // The first batch of local syncs is read here; later rounds get it from the
                // refetch after the acks are handled.
                if (isFirstLoop) {
                    isFirstLoop = false;
                    if (mode == SyncMode.FULL || mode == SyncMode.PUSH) {
                        localSyncs = getMessagesToSync();
                    }
                }

                UserMessageSyncRequest req = new UserMessageSyncRequest();
                req.setSyncs(localSyncs);
                req.setSyncAcks(localAck);
                req.setDeviceId(deviceId);
                req.setSyncUnreliable(unreliable);
                req.setSyncInitial(isInitialSync);

                // PUSH asks with a limit of 0, and the other modes ask for up to
                // MESSAGES_PER_REQUEST server syncs.
                if (mode == SyncMode.PUSH) {
                    req.setSyncLimit(0);
                }
                else {
                    req.setSyncLimit(MESSAGES_PER_REQUEST);
                }


                    UserMessageSyncResponse resp = UserMessageSyncEndpoint.request(req);

                    int errorCode = resp.getErrorCode();
                    // Any non-zero code ends the sync as failed; code 105 also makes
                    // AccountManager invalidate the stored device id.
                    if (errorCode != 0) {
                        App.warn("server returned error code " + resp.getErrorCode());
                        if (errorCode == 105) {
                            AccountManager.invalidateDeviceId(context);
                        }
                        return false;
                    }

                    // serverSyncs still holds the previous round's batch here, so the list refresh
                    // for that batch is sent only after it was applied and acked.
                    if (serverSyncs != null && serverSyncs.length > 0) {
                        Intent i = new Intent("com.zenmevia.android.sms.CONVERSATION_LIST_UPDATE");
                        context.sendBroadcast(i);
                    }

                    if (mode == SyncMode.FULL || mode == SyncMode.GET) {
                        serverSyncs = resp.getSyncs();
                        localAck = handleServerSyncs(serverSyncs, handledSyncs);
                        // When no server sync produced an ack and there is nothing to push, the
                        // next request would be the same as this one, so the loop stops instead of
                        // repeating it.
                        if (localAck == null && serverSyncs != null && serverSyncs.length > 0 && localSyncs == null) {
                            App.warn("all syncs failed, so stop sync to avoid infinite loop");
                            return false;
                        }
                    }

                    // Acks are recorded before the local entries are read again, so the next batch
                    // reflects this round's acks.
                    if (mode == SyncMode.FULL || mode == SyncMode.PUSH) {
                        handleServerAcks(resp.getSyncAcks());
                        localSyncs = getMessagesToSync();
                    }
                } finally {
                    // Released after every round, so a lock(String) caller can get in between
                    // rounds and pause the loop there.
                    lock.unlock();
                }

                // Example in GET mode: a round returns 50 syncs, so there are acks to send and the
                // loop goes on; the next round returns none, localAck becomes null and the method
                // returns true. In PUSH mode serverSyncs stays null, so the loop ends once no
                // local entries remain.
                if ((localSyncs == null || localSyncs.length <= 0) && (localAck == null || localAck.length <= 0)) {
                    if (serverSyncs == null || serverSyncs.length <= 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            App.error("message sync failed", e);
            return false;
        } finally {
            // Runs on every exit, error returns included, so conversations touched before a
            // failure are still refreshed.
            try {
                updateThreads();
            } catch (Exception e) {
                App.error("failed to update threads", e);
            }
        }
    }

    /**
     * Each ack is handled on its own; a failing one is logged and the rest are still processed.
     */
    private void handleServerAcks(UserMessageSyncAck[] acks) {
        if (acks != null) {
            for (UserMessageSyncAck ack : acks) {
                try {
                    handleServerAck(ack);
                } catch (Exception e) {
                    App.error("failed to handle server ack: " + ack.getDeviceMessageId(), e);
                }
            }
        }
    }

    /**
     * An ack is applied only when its server id is positive and it has a positive device id or
     * operation 2. Operations 0 and 1 link the local message to the server id, operation 2 deletes
     * the entry for that server id, and other operations are ignored. A false result is only
     * logged.
     */
    private void handleServerAck(UserMessageSyncAck ack) {
        int serverMsgId = ack.getMessageId();
        int msgId = ack.getDeviceMessageId();
        int op = ack.getOperation();

        if (serverMsgId > 0 && (msgId > 0 || op == 2)) {
            boolean ok = true;
            if (op == 0 || op == 1) {
                ok = MessageSyncUtil.setMessageSynced(context, msgId, serverMsgId);
                if (!ok) {
                    App.warn("processing ack was not successful for msg id: " + msgId);
                }
            } else if (op == 2) {
                ok = MessageSyncUtil.delete(context, serverMsgId);
                if (!ok) {
                    App.warn("processing ack was not successful for server msg id: " + serverMsgId);
                }
            }
        }
    }

    /**
     * Returns null, not an empty array, when there are no syncs or none produced an ack; the
     * all-failed check in sync depends on this.
     */
    private UserMessageSyncAck[] handleServerSyncs(UserMessageSync[] syncs, List<SyncData> handledSyncs) {
        UserMessageSyncAck[] ret = null;
        if (syncs != null) {
            List<UserMessageSyncAck> ackList = new ArrayList<UserMessageSyncAck>();
            for (UserMessageSync sync : syncs) {
                UserMessageSyncAck ack = handleServerSync(sync, handledSyncs);
                if (ack != null) {
                    ackList.add(ack);
                }
            }
            if (ackList.size() != 0) {
                ret = ackList.toArray(new UserMessageSyncAck[]{});
            }
        }
        return ret;
    }

    //
    // After updating messages, we have to update threads
    //
    private UserMessageSyncAck handleServerSync(UserMessageSync sync, List<SyncData> handledSyncs) {
        // handledSyncs lives for the whole sync call, so a sync the server sends again in a later
        // round is skipped and gets no ack.
        SyncData h = new SyncData(sync);
        if (handledSyncs.contains(h)) {
            App.warn("sync already handled. msg: " + sync.getMessageId());
            return null;
        }
        handledSyncs.add(h);

        // The ack echoes the server's ids; for operation 1 its device id is replaced by the local
        // message id below.
        UserMessageSyncAck ack = new UserMessageSyncAck();
        ack.setMessageId(sync.getMessageId());
        ack.setDeviceMessageId(sync.getDeviceMessageId());
        ack.setOperation(sync.getOperation());

        MessageSyncEntry entry = null;
        // The local sync entry is looked up only for a positive server id; otherwise entry stays
        // null.
        if (sync.getMessageId() > 0) {
            entry = MessageSyncUtil.getServerMessage(context, sync.getMessageId());
        }

        boolean success = false;
        // Operation 0 counts as a success whatever updateMessage returns, so it is acked even when
        // the local message was not found.
        if (sync.getOperation() == 0) {
            updateMessage(sync);
            success = true;
        } else if (sync.getOperation() == 1) {
            // The entry already points at a local message, so the server's device id is replaced
            // with that local id before updating, and the ack reports the local id.
            if (entry != null && entry.getMessageId() > 0) {
                //message already exists locally, update it
                sync.setDeviceMessageId((int) entry.getMessageId());
                updateMessage(sync);
                sync.setDeviceMessageId((int) entry.getMessageId());
                ack.setDeviceMessageId((int) entry.getMessageId());
                success = true;
            }
            else {
                // Otherwise any stale entry for this server id is removed before inserting, and
                // the ack is sent only if a new entry linking the local id and server id is
                // created.
                if (entry != null && entry.getServerMessageId() > 0) {
                    MessageSyncUtil.delete(context, entry.getServerMessageId());
                }
                SmsMmsMessage message = insertMessage(sync);
                if (message != null && message.getId() > 0) {
                    ack.setDeviceMessageId((int) message.getId());
                    success = MessageSyncUtil.createMessage(context, message, sync.getMessageId(), sync.getOrigin());
                }
            }
        } else if (sync.getOperation() == 2) {
            // Operation 2 is always acked; the entry is deleted only when deleteMessage returns
            // true.
            if (entry != null && deleteMessage(sync, entry)) {
                MessageSyncUtil.delete(context, sync.getMessageId());
            }
            success = true;
        }

        return success ? ack : null;
    }

    /**
     * Needs both ids positive. The read state and delivery status are saved before the sync fields
     * are applied, and the side effects run only when exactly one row was updated: a notification
     * refresh when the read state changed, and a delivery broadcast when the status changed.
     */
    private boolean updateMessage(UserMessageSync sync) {
        long msgId = sync.getDeviceMessageId();
        long serverMsgId = sync.getMessageId();
        if (msgId <= 0 || serverMsgId <= 0) {
            return false;
        }

        SmsMmsMessage smsMessage = MessageManager.getMessage(context, msgId, 0);
        if (smsMessage != null) {
            boolean read = smsMessage.getRead();
            int status = smsMessage.getDeliveryStatus();
            updateSmsMessage(smsMessage, sync);
            // The thread is recorded before the update, so it is refreshed even when the update
            // changes no row.
            updateThreads.add(smsMessage.getThreadId());
            int count = MessageManager.updateMessage(context, smsMessage, false);
            if (count == 1) {
                if (read != smsMessage.getRead()) {
                    MessageNotification.updateNotification(context);
                }
                if (status != smsMessage.getDeliveryStatus()) {
                    Intent i = new Intent("com.zenmevia.android.sms.MESSAGE_DELIVERED");
                    i.putExtra("message_id", smsMessage.getId());
                    i.putExtra("thread_id", smsMessage.getThreadId());
                    context.sendBroadcast(i);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an existing or a newly inserted local message, or null when the server id is not
     * positive or the insert gave no id.
     */
    private SmsMmsMessage insertMessage(UserMessageSync sync) {
        long serverMsgId = sync.getMessageId();
        if (serverMsgId > 0) {
            SmsMmsMessage smsMessage = createSmsMessage(sync);

            //during initial sync, we match already existing local messages with server messages
            if (!prefs.isInitialMessageSyncComplete()) {
                // A candidate is reused when it has no entry, an entry with server id 0, or an
                // entry with this same server id. It is returned without inserting, and the caller
                // then creates the entry that links it.
                List<SmsMmsMessage> messages = MessageManager.getMessages(context, smsMessage);
                for (SmsMmsMessage message : messages) {
                    MessageSyncEntry entry = MessageSyncUtil.getMessage(context, message);
                    if (entry == null || (entry != null && (entry.getServerMessageId()==0 || entry.getServerMessageId()==serverMsgId))) {
                        return message;
                    }
                }
            }

            MessageManager.insertMessage(context, smsMessage);
            if (smsMessage.getId() > 0) {
                SmsMmsMessage message = MessageManager.getMessage(context, smsMessage.getId(), 0);
                // For an unread message whose stored row came back read, the row is set unread
                // again before the notification is updated.
                if (!smsMessage.getRead()) {
                    if (message.getRead()) {
                        message.setRead(false);
                        MessageManager.updateMessage(context, message, false);
                    }
                    MessageNotification.updateNotification(context, message);
                }

                //the message might be a failed outbox message, insert an entry for the list
                if (message.getDeliveryStatus() == 34) {
                    MessageOutbox outboxMessage = MessageOutboxDb.get(message.getId());
                    if (outboxMessage == null) {
                        outboxMessage = new MessageOutbox();
                        outboxMessage.setId(smsMessage.getId());
                        outboxMessage.setStatus(MessageOutbox.Status.FAILED);
                        outboxMessage.setRequestId(-1L);
                        MessageOutboxDb.insert(outboxMessage);
                    }
                    else {
                        outboxMessage.setStatus(MessageOutbox.Status.FAILED);
                        MessageOutboxDb.update(outboxMessage);
                    }
                    MessageNotification.showOutboxSendingFailedNotification(context, message.getThreadId(), message);
                }

                updateThreads.add(message.getThreadId());
                return message;
            }
        }
        return null;
    }

    /**
     * Returns true, so the caller removes the entry, when the device id is not positive or differs
     * from the entry's; for example device id 5 against entry id 7 is logged and returns true.
     * Returns false only when the local message is missing or the delete does not affect exactly
     * one row.
     */
    private boolean deleteMessage(UserMessageSync sync, MessageSyncEntry entry) {
        long msgId = sync.getDeviceMessageId();
        if (msgId <= 0) {
            return true;
        }
        if (entry == null || (entry != null && entry.getMessageId() != sync.getDeviceMessageId())) {
            App.warn("invalid message id from server: " + msgId);
            return true;
        }
        boolean result = false;
        SmsMmsMessage message = MessageManager.getMessage(context, entry.getMessageId(), 0);
        if (message != null) {
            updateThreads.add(message.getThreadId());
            int count = MessageManager.deleteMessage(App.getContext(), message, false);
            if (count == 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null rather than an empty array when there is nothing to send, which the end-of-loop
     * and all-failed checks in sync rely on.
     */
    private UserMessageSync[] getMessagesToSync() {
        List<MessageSyncEntry> entries = MessageSyncUtil.getMessagesToSync(context, MESSAGES_PER_REQUEST);
        UserMessageSync[] ret = entries.size() == 0 ? null : new UserMessageSync[entries.size()];
        int i = 0;
        for (MessageSyncEntry entry : entries) {
            ret[i++] = getSync(entry);
        }
        return ret;
    }

    /**
     * The read flag only ever goes from unread to read. When the message already has a non-zero
     * delivery status, the server status is mapped 1→64, 2→0, 3→128, 4→33, 5→34; for example
     * status 64 with server status 3 becomes 128. Other values keep the old status. The locked
     * flag is always overwritten.
     */
    private void updateSmsMessage(SmsMmsMessage smsMessage, UserMessageSync sync) {

        if (sync.getRead() != null && sync.getRead() && !smsMessage.getRead()) {
            smsMessage.setRead(true);
        }

        int messageStatus = sync.getStatus();
        int oldStatus = smsMessage.getDeliveryStatus();

        //the delivery status is only updated for messages that already have one
        if (oldStatus != 0) {
            if (messageStatus == 1) {
                oldStatus = 64;
            }
            else if (messageStatus == 3) {
                oldStatus = 128;
            }
            else if (messageStatus == 2) {
                oldStatus = 0;
            }
            else if (messageStatus == 4) {
                oldStatus = 33;
            }
            else if (messageStatus == 5) {
                oldStatus = 34;
            }

            smsMessage.setDeliveryStatus(oldStatus);
        }

        smsMessage.setLocked(sync.getLocked());
    }

    /**
     * Builds an unsaved message of type 0: folder 1 when incoming is true, and folder 2 when it is
     * false or null. The date is set only when a sent date is given, and read, status and locked
     * are then applied through updateSmsMessage.
     */
    private SmsMmsMessage createSmsMessage(UserMessageSync sync) {
        SmsMmsMessage smsMessage = new SmsMmsMessage();
        smsMessage.setType(0);
        smsMessage.setAddress(sync.getAddress());
        smsMessage.setBody(sync.getMessage());
        if (sync.getDateSent() != null) {
            smsMessage.setDate(sync.getDateSent().getTime());
        }

        if (sync.getIncoming() != null && sync.getIncoming()) {
            smsMessage.setFolder(1);
        }
        else {
            smsMessage.setFolder(2);
        }
        updateSmsMessage(smsMessage, sync);
        return smsMessage;
    }

    /**
     * Entries with operation 2 carry only the ids, operation and origin. Other operations also
     * carry the message content, with the address normalized and the delivery status mapped the
     * reverse way of updateSmsMessage: 0→2, 64→1, 128→3, 33→4, 34→5, anything else→0.
     */
    private UserMessageSync getSync(MessageSyncEntry entry) {
        UserMessageSync sync = new UserMessageSync();
        if (entry != null) {
            sync.setDeviceMessageId((int) entry.getMessageId());
            sync.setMessageId(entry.getServerMessageId());
            sync.setOperation(entry.getOperation());
            sync.setOrigin(entry.getOrigin());
            if (sync.getOperation() != 2) {
                SmsMmsMessage smsMessage = MessageManager.getMessage(context, sync.getDeviceMessageId(), 0);
                String phone = smsMessage.getAddress();
                if (phone != null) {
                    phone = I18n.normalizeMsisdn(phone);
                }
                sync.setAddress(phone);
                sync.setMessage(smsMessage.getBody());
                boolean incoming = smsMessage.getFolder() == 1;
                sync.setIncoming(incoming);
                sync.setRead(smsMessage.getRead());
                sync.setLocked(smsMessage.isLocked());
                sync.setStatus(0);
                if (smsMessage.getDeliveryStatus() == 0) {
                    sync.setStatus(2);
                }
                else if (smsMessage.getDeliveryStatus() == 64) {
                    sync.setStatus(1);
                }
                else if (smsMessage.getDeliveryStatus() == 128) {
                    sync.setStatus(3);
                }
                else if (smsMessage.getDeliveryStatus() == 33) {
                    sync.setStatus(4);
                }
                else if (smsMessage.getDeliveryStatus() == 34) {
                    sync.setStatus(5);
                }
                sync.setDateSent(new Date(smsMessage.getDate()));
            }
        }
        return sync;
    }

    /**
     * The set holds each thread once, so each touched conversation is refreshed once, and then one
     * list update broadcast is sent; nothing happens when no thread was touched.
     */
    private void updateThreads() {
        if (updateThreads == null || updateThreads.isEmpty()) {
            return;
        }

        for (long threadId : updateThreads) {
            MessageManager.updateConversation(context, threadId);
        }

        Intent i = new Intent("com.zenmevia.android.sms.CONVERSATION_LIST_UPDATE");
        context.sendBroadcast(i);
    }

    //
    // Sync all messages and mark them as ignored or inserted locally.
    //
    private boolean initialMessageSync() {
        // Read before the download so the whole run uses one setting.
        boolean restore = prefs.restoreMessages();
        // The server's messages are downloaded first. Then every local SMS without an entry is
        // marked inserted when restoring, so later pushes pick it up, or ignored otherwise. An
        // interrupt between steps returns false and leaves the initial sync incomplete, so it runs
        // again next time.
        if (sync(SyncMode.GET)) {
            Context context = App.getContext();
            List<SmsMmsMessage> messages = getMessagesWithoutSyncEntry();
            for (SmsMmsMessage message : messages) {
                if (isInterrupted()) {
                    return false;
                }
                if (restore) {
                    MessageSyncUtil.setMessageInserted(context, message, 0);
                } else {
                    MessageSyncUtil.setMessageIgnored(context, message, 0);
                }
            }
            if (isInterrupted()) {
                return false;
            }

            if (restore) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // When restoring, the database helper marks not-synced messages as ignored with
                // the history limit from resources.
                dbHelper.ignoreNotSyncedMessages(db, context.getResources().getInteger(R.integer.sync_message_history_limit));
            }
            if (isInterrupted()) {
                return false;
            }

            App.getAccountPreferences().setInitialMessageSyncComplete(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every message still lacking an entry is marked inserted so the next push sends it. The
     * unreliable flag is written even when false, so it is cleared when no incoming message was
     * missing; an interrupt returns before the flag is written.
     */
    private void checkMissingSyncEntries() {
        boolean unreliable = false;
        List<SmsMmsMessage> messages = getMessagesWithoutSyncEntry();
        for (SmsMmsMessage message : messages) {
            if (isInterrupted()) {
                return;
            }
            MessageSyncUtil.setMessageInserted(context, message, 0);
            //an incoming message without sync entry marks the sync as unreliable
            if (message.getFolder() == 1) {
                unreliable = true;
            }
        }
        this.prefs.setSyncUnreliable(unreliable);
    }

    //
    // get messages which are not marked as ignored or inserted
    //
    private List<SmsMmsMessage> getMessagesWithoutSyncEntry() {
        // Collects SMS messages with a non-empty address and no sync entry, from conversations
        // with a non-negative thread id. The same pass counts messages for the auto-delete check:
        // a thread over 10 plus the auto-delete limit, for example 211 messages against a limit of
        // 200, or a total over the total limit, sets checkLimit.
        AccountPreferences prefs = App.getAccountPreferences();
        List<SmsMmsMessage> messageList = new ArrayList<SmsMmsMessage>();
        int allowedMessages = 10 + prefs.getAutoDeleteSmsLimit();
        int allowedMessagesTotal = prefs.getAutoDeleteSmsTotalLimit();
        int nessagesTotal = 0;
        boolean checkLimit = false;
        List<Conversation> threads = MessageManager.getConversationList(context, false);
        for (Conversation thread : threads) {
            long threadId = thread.getThreadId();
            if (threadId >= 0) {
                List<SmsMmsMessage> messages = MessageManager.getMessages(context, threadId, null);
                int messagesInThread = messages.size();
                nessagesTotal += messagesInThread;
                if (messagesInThread > allowedMessages) {
                    checkLimit = true;
                }
                for (SmsMmsMessage message : messages) {
                    if (message.isTypeSms() && message.getAddress() != null && !"".equals(message.getAddress())) {
                        MessageSyncEntry sync = MessageSyncUtil.getMessage(context, message);
                        if (sync == null) {
                            messageList.add(message);
                        }
                    }
                }
            }
        }
        if (nessagesTotal > allowedMessagesTotal) {
            checkLimit = true;
        }

        //enable auto delete of old messages once, or ask the user first if there are too many messages
        if (prefs.isInitialMessageSyncComplete() && !prefs.isAutoDeleteLimitChecked()) {
            if (checkLimit) {
                DialogContainerActivity.showDialog(context, DialogType.AUTO_DELETE, null);
            } else {
                prefs.setAutoDeleteEnabled(true);
            }
            prefs.setAutoDeleteLimitChecked(true);
        }

        return messageList;
    }

}
