/*
 * Keeps the device's SMS store and a server's message store in step. The static start, lock and
 * unlock calls send intents, and onStart routes sync requests to a background sync thread and lock
 * requests to a separate lock thread. On the sync thread, onStartSync may first run a one-time
 * initial import, then loops request rounds that push local changes, apply server changes and
 * exchange acks until nothing is left. A static ReentrantLock is taken around each round and can
 * be held from outside through lock and unlock, which pauses syncing. Conversations touched during
 * a sync are refreshed at its end.
 */
package com.zenmevia.android.sms.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountManager;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.contact.ContactSyncService;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.ConnectivityReceiver;
import com.zenmevia.android.sms.net.api.UserMessageSyncEndpoint;
import com.zenmevia.android.sms.net.c2dm.C2DMRegistration;
import com.zenmevia.android.sms.net.socket.receiver.WakeReceiver;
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
import java.util.concurrent.locks.ReentrantLock;

public class MessageSyncService extends Service {

    /**
     * Read once at class load from resources, so App's context must be available before this class
     * is first used. It caps both the local entries sent per request and the server limit for FULL
     * and GET.
     */
    private final static int MESSAGES_PER_REQUEST = App.getContext().getResources().getInteger(R.integer.sync_message_sync_limit);

    private final static String INTENT_EXTRA_TYPE = "type";
    private final static String INTENT_EXTRA_SYNCMODE = "syncmode";

    private final static int TYPE_SYNC = 1;
    private final static int TYPE_LOCK = 2;
    private final static int TYPE_UNLOCK = 3;

    /**
     * Milliseconds an external lock may be held before the lock thread releases it on its own.
     */
    private final static int AUTO_UNLOCK_TIMEOUT = 60000;

    public enum SyncMode {
        FULL, GET, PUSH
    }

    /**
     * Static, so every service instance shares it. The sync thread takes it around each request
     * round and the lock thread holds it between lock and unlock, so rounds wait while it is held
     * elsewhere.
     */
    private static ReentrantLock extLock = new ReentrantLock();

    private SyncHandler handler;
    private LockHandler lockHandler;
    private Context context;
    private AccountPreferences prefs;
    /**
     * Queue of local sync entries for the current run. onStartSync resets it to null so it is
     * reloaded, and getMessagesToSync then drains it in batches.
     */
    private List<MessageSyncEntry> messagesToSync;
    /**
     * Thread ids touched during a sync; a set, so each conversation is refreshed only once in
     * updateThreads.
     */
    private HashSet<Long> updateThreads;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        this.context = App.getContext();
        this.prefs = App.getAccountPreferences();

        // Two threads keep a lock request from queueing behind a running sync. A ReentrantLock
        // must be unlocked by the thread that locked it, so all lock and unlock work stays on the
        // one lock thread.
        HandlerThread handlerThread = new HandlerThread("MessageSyncThread");
        handlerThread.start();

        HandlerThread lockHandlerThread = new HandlerThread("MessageSyncLockThread");
        lockHandlerThread.start();

        this.handler = new SyncHandler(handlerThread.getLooper());
        this.lockHandler = new LockHandler(lockHandlerThread.getLooper());
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // Intents without a type extra, and a null intent, are dropped.
        if (intent != null && intent.hasExtra(INTENT_EXTRA_TYPE)) {
            int type = intent.getIntExtra(INTENT_EXTRA_TYPE, -1);

            // The message is obtained from the sync handler, but sendMessage on the lock handler
            // retargets it. arg1 carries the start id for stopSelf, and arg2 the request type.
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.arg2 = type;

            if (type == TYPE_SYNC) {
                // A sync intent without a mode extra, or with a name that is not a SyncMode
                // constant, queues nothing.
                if (intent.hasExtra(INTENT_EXTRA_SYNCMODE)) {
                    SyncMode syncMode;
                    try {
                        syncMode = SyncMode.valueOf(intent.getStringExtra(INTENT_EXTRA_SYNCMODE));
                    } catch (Exception e) {
                        App.error("invalid sync mode", e);
                        return;
                    }
                    msg.obj = syncMode;
                    handler.sendMessage(msg);
                }
            } else
                lockHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the lock only if the main thread holds it; a lock held by the lock thread stays
        // with that thread.
        if (extLock.isLocked() && extLock.isHeldByCurrentThread())
            extLock.unlock();

        // Quitting drops sync requests still queued; a handleMessage already running finishes
        // first.
        handler.getLooper().quit();

        // The lock thread ends only after a pending auto unlock has had its time to run.
        final Handler lockThreadHandler = lockHandler;
        lockThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                lockThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lockThreadHandler.getLooper().quit();
                    }
                }, AUTO_UNLOCK_TIMEOUT);
            }
        });

        super.onDestroy();
    }

    public static void start() {
        start(SyncMode.FULL);
    }

    public static void start(SyncMode syncMode) {
        Context context = App.getContext();
        Intent intent = new Intent(context, MessageSyncService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, TYPE_SYNC);
        intent.putExtra(INTENT_EXTRA_SYNCMODE, syncMode.toString());
        context.startService(intent);
    }

    /**
     * A pending mode is stored when a sync could not run or failed, and this replays it.
     */
    public static void startPendingSyncs() {
        SyncMode syncMode = App.getAccountPreferences().getPendingMessageSync();
        if (syncMode != null)
            start(syncMode);
    }

    /**
     * Holds the sync lock until unlock or until AUTO_UNLOCK_TIMEOUT passes, and sync rounds wait
     * meanwhile. Both lock and unlock go through intents so that they run on the lock thread.
     */
    public static void lock() {
        Context context = App.getContext();
        Intent intent = new Intent(context, MessageSyncService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, TYPE_LOCK);
        context.startService(intent);
    }

    public static void unlock() {
        Context context = App.getContext();
        Intent intent = new Intent(context, MessageSyncService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, TYPE_UNLOCK);
        context.startService(intent);
    }

    /**
     * Synchronizes the conversations with the server.
     */
    protected void onStartSync(SyncMode syncMode) {
        // Each failure path stores the mode as pending so that startPendingSyncs can repeat it.
        // With cloud services off, nothing is recorded.
        if (!ConnectivityReceiver.isConnected(context))
            // no internet connection -> remember the sync as pending
            prefs.setPendingMessageSync(syncMode);
        else {
            // The short-circuit below runs initialMessageSync only while the initial flag is
            // unset, and that method sets the flag itself on success.
            if (prefs.useCloudServices()) {
                C2DMRegistration.checkC2dmRegistration(); // ensure C2DM registration

                // if not already performed, execute an initial message sync
                if (prefs.isInitialMessageSyncComplete() || initialMessageSync()) {
                    // sync messages
                    messagesToSync = null;

                    // Only a fully successful sync records completion and time and starts the
                    // alarm; contact sync starts either way.
                    if (sync(syncMode)) {
                        prefs.setMessageSyncCompleted(syncMode);
                        prefs.setLastMessageSyncTime(System.currentTimeMillis());
                        WakeReceiver.startSyncAlarmManager(); // start sync alarm manager after successful sync
                    }
                    else
                        prefs.setPendingMessageSync(syncMode);

                    ContactSyncService.start(); // sync contact details
                }
                else
                    prefs.setPendingMessageSync(syncMode); // initial message sync was not successful, remember the sync as pending
            }
        }
    }

    private boolean sync(SyncMode syncMode) {
        // The notification is shown during the first syncs: while the initial import is
        // incomplete, or while no sync time has been stored.
        boolean showNotification = !prefs.isInitialMessageSyncComplete() || prefs.getLastMessageSyncTime() <= 0;

        if (showNotification)
            MessageNotification.showSyncNotification(context, R.string.sync_messages);

        // These arrays carry state from one round to the next. Acks built from the last server
        // syncs go out with the next request, and the last server syncs decide whether to loop
        // again.
        UserMessageSyncAck[] syncAcks = null;  // acks to server syncs
        UserMessageSync[] userMessageSyncs = null; // pending messages
        UserMessageSync[] syncs = null;  // server syncs
        // Records every server sync handled in this run so that handleServerSync skips repeats
        // across rounds.
        List<SyncData> handledSyncs = new ArrayList<SyncData>();
        updateThreads = new HashSet<Long>();
        int deviceId = prefs.getDeviceId();

        try {

            // prefetch messages to sync on full sync or push
            if (syncMode == SyncMode.FULL || syncMode == SyncMode.PUSH)
                userMessageSyncs = getMessagesToSync();

            // Example for FULL with 120 local entries and a limit of 50: rounds send 50, 50 and 20
            // entries. The loop also goes on while the server returns syncs or acks remain to be
            // sent, so it ends after a round that gets no server syncs and leaves no local
            // entries.
            do {

                // create request
                UserMessageSyncRequest syncRequest = new UserMessageSyncRequest();
                syncRequest.setSyncs(userMessageSyncs); // message to sync
                syncRequest.setSyncAcks(syncAcks); // sync acks
                syncRequest.setDeviceId(deviceId);
                // PUSH asks for a limit of 0, and in that mode the server syncs in the response
                // are not read.
                if (syncMode == SyncMode.PUSH)
                    syncRequest.setSyncLimit(0);
                else
                    syncRequest.setSyncLimit(MESSAGES_PER_REQUEST);

                // execute sync request
                extLock.lock();
                // The lock is held for the request and all local changes of the round, so a round
                // and an external lock holder do not overlap.
                try {
                    UserMessageSyncResponse syncResponse = UserMessageSyncEndpoint.request(syncRequest);

                    // A non-zero error code ends the run as failed without applying anything from
                    // this response; the finally blocks still release the lock and refresh
                    // threads.
                    if (syncResponse.getErrorCode() != 0) {
                        App.warn("server returned error code " + syncResponse.getErrorCode());
                        if (syncResponse.getErrorCode() == 105) // invalid device id
                            AccountManager.invalidateDeviceId(context);

                        return false;
                    }
                    // At this point syncs still holds the previous round's server syncs, so this
                    // broadcast reports messages received in that round.
                    if (syncs != null && syncs.length > 0) {
                        // notify conversation list that messages were received
                        Intent intent = new Intent("com.zenmevia.android.sms.CONVERSATION_LIST_UPDATE");
                        context.sendBroadcast(intent);
                    }

                    // handle syncs from server
                    if (syncMode == SyncMode.FULL || syncMode == SyncMode.GET) {
                        // Acks are built only for syncs that succeeded, and they are sent with the
                        // next request.
                        syncs = syncResponse.getSyncs();
                        syncAcks = handleServerSyncs(syncs, handledSyncs);

                        // If syncs arrived but none produced an ack, because each failed or was
                        // already handled, the run stops as failed.
                        if (syncAcks == null && syncs != null && syncs.length > 0) {
                            App.warn("all syncs failed, so stop sync to avoid infinite loop");
                            return false;
                        }
                    }

                    // handle acks from server
                    if (syncMode == SyncMode.FULL || syncMode == SyncMode.PUSH) {
                        // Failures on single acks are logged and skipped, so one bad ack does not
                        // end the run.
                        handleServerAcks(syncResponse.getSyncAcks());

                        // fetch next messages to be synced with server
                        userMessageSyncs = getMessagesToSync();
                    }

                }
                finally {
                    extLock.unlock();
                }
            } while ((userMessageSyncs != null && userMessageSyncs.length > 0) || (syncAcks != null && syncAcks.length > 0)
                || (syncs != null && syncs.length > 0));

            return true;

        } catch (Exception e) {
            App.error("message sync failed", e);
            return false;
        } finally {
            // update threads
            try {
                // Runs on success, on failure and on early return, so local changes made before a
                // failure still show in the conversations.
                updateThreads();
            } catch (Exception e) {
                App.error("failed to update threads", e);
            }

            if (showNotification)
                MessageNotification.hideSyncNotification(context, R.string.sync_messages);
        }
    }

    private void handleServerAcks(UserMessageSyncAck[] syncAcks) {
        if (syncAcks != null)
            for (UserMessageSyncAck syncAck : syncAcks)
                try {
                    handleServerAck(syncAck);
                } catch (Exception e) {
                    App.error("failed to handle server ack: " + syncAck.getDeviceMessageId(), e);
                }
    }

    private void handleServerAck(UserMessageSyncAck syncAck) {
        // An ack needs a server id. It also needs a device id, except for deletes, which are
        // matched by server id alone. Operations 0 and 1 store the server id for the device
        // message, and 2 removes the sync entry.
        int serverMessageId = syncAck.getMessageId();
        int deviceMessageId = syncAck.getDeviceMessageId();
        int operation = syncAck.getOperation();

        // operations: 0 = update, 1 = new, 2 = delete
        if (serverMessageId <= 0 || (deviceMessageId <= 0 && operation != 2))
            return; // no message id

        if (operation == 0 || operation == 1) {
            if (!MessageSyncUtil.setMessageSynced(context, deviceMessageId, serverMessageId))
                App.warn("processing ack was not successful for msg id: " + deviceMessageId);
        }
        else if (operation == 2) {
            if (!MessageSyncUtil.delete(context, serverMessageId))
                App.warn("processing ack was not successful for server msg id: " + serverMessageId);
        }
    }

    /**
     * Returns null both for null input and when no sync succeeded, so the caller treats both cases
     * as no acks.
     */
    private UserMessageSyncAck[] handleServerSyncs(UserMessageSync[] syncs, List<SyncData> handledSyncs) {
        if (syncs != null) {
            List<UserMessageSyncAck> syncAcks = new ArrayList<UserMessageSyncAck>();
            for (UserMessageSync sync : syncs) {
                UserMessageSyncAck syncAck = handleServerSync(sync, handledSyncs);
                if (syncAck != null)
                    syncAcks.add(syncAck);
            }
            return syncAcks.size() == 0 ? null : syncAcks.toArray(new UserMessageSyncAck[0]);
        }
        else
            return null;
    }

    /**
     * Returns an ack only when the sync was applied. Duplicates within this run and failed inserts
     * return null.
     */
    private UserMessageSyncAck handleServerSync(UserMessageSync sync, List<SyncData> handledSyncs) {
        SyncData syncData = new SyncData(sync);

        // Duplicates are found through SyncData equals, which compares server id, device id and
        // operation.
        if (handledSyncs.contains(syncData)) {
            // the same sync was already processed during this run
            App.warn("sync already handled. msg: " + sync.getMessageId());
            return null;
        }
        handledSyncs.add(syncData);

        UserMessageSyncAck syncAck = new UserMessageSyncAck();
        syncAck.setMessageId(sync.getMessageId());
        syncAck.setDeviceMessageId(sync.getDeviceMessageId());
        syncAck.setOperation(sync.getOperation());

        // load message (if available)
        MessageSyncEntry msgSync = null;
        // Looks up the local sync entry by server id. It separates new messages already on the
        // device from ones that must be inserted, and it locates the message to delete.
        if (sync.getMessageId() > 0)
            msgSync = MessageSyncUtil.getServerMessage(context, sync.getMessageId());

        boolean success = false;

        // An update is acked whatever updateMessage returns, including when the device message is
        // gone.
        if (sync.getOperation() == 0) {
            updateMessage(sync);
            success = true;
        } else if (sync.getOperation() == 1) {
            // The server message already has a local entry, so it is handled as an update of that
            // device message, and the ack carries the device id.
            if (msgSync != null) {
                sync.setDeviceMessageId((int)msgSync.getMessageId());
                updateMessage(sync);
                syncAck.setDeviceMessageId((int)msgSync.getMessageId());
                success = true;
            }
            else {
                // A failed insert leaves success false, so no ack is returned for this sync.
                SmsMmsMessage smsMmsMessage = insertMessage(sync);
                if (smsMmsMessage != null && smsMmsMessage.getId() > 0) {
                    syncAck.setDeviceMessageId((int)smsMmsMessage.getId());
                    success = MessageSyncUtil.createMessage(context, smsMmsMessage, sync.getMessageId(), sync.getOrigin());
                }
            }
        } else if (sync.getOperation() == 2) {
            // The sync entry is removed only when the local deletion succeeded, but the delete is
            // acked in every case.
            if (msgSync != null && deleteMessage(sync, msgSync))
                MessageSyncUtil.delete(context, sync.getMessageId());

            success = true;
        }

        return success ? syncAck : null;
    }

    /**
     * Returns true when there is nothing to delete locally, so the caller drops the sync entry.
     * Returns false only when the device message was not found or was not deleted exactly once.
     */
    private boolean deleteMessage(UserMessageSync sync, MessageSyncEntry messageEntry) {
        long deviceMsgId = sync.getDeviceMessageId();

        if (deviceMsgId <= 0)
            // no device message id
            return true;

        if (messageEntry == null || messageEntry.getMessageId() != sync.getDeviceMessageId()) {
            App.warn("invalid message id from server: " + deviceMsgId);
            // report a successful deletion
            return true;
        }

        SmsMmsMessage smsMmsMessage = MessageManager.getMessage(context, messageEntry.getMessageId(), 0);
        if (smsMmsMessage != null) {
            // The thread is recorded before the delete, so its conversation is refreshed even if
            // the deletion fails.
            updateThreads.add(smsMmsMessage.getThreadId());

            int deleted = MessageManager.deleteMessage(App.getContext(), smsMmsMessage, false);
            if (deleted == 1)
                return true;
        }
        return false;
    }

    /**
     * Applies the server's read, status and lock values to the stored message. It returns true
     * only when exactly one row was updated, and keeps the old read flag and status to detect
     * changes afterwards.
     */
    private boolean updateMessage(UserMessageSync sync) {
        long deviceMsgId = sync.getDeviceMessageId();
        long serverMsgId = sync.getMessageId();

        if (deviceMsgId <= 0 || serverMsgId <= 0)
            return false; // no message id

        SmsMmsMessage smsMmsMessage = MessageManager.getMessage(context, deviceMsgId, 0);
        if (smsMmsMessage != null) {
            boolean oldRead = smsMmsMessage.getRead();
            int oldStatus = smsMmsMessage.getDeliveryStatus();

            updateSmsMessage(smsMmsMessage, sync);
            updateThreads.add(smsMmsMessage.getThreadId());

            int updated = MessageManager.updateMessage(context, smsMmsMessage, false);
            if (updated == 1) {
                // A changed read flag refreshes notifications, and a changed delivery status
                // broadcasts MESSAGE_DELIVERED with the message and thread ids.
                if (oldRead != smsMmsMessage.getRead())
                    MessageNotification.updateNotification(context);
                if (oldStatus != smsMmsMessage.getDeliveryStatus()) {
                    Intent intent = new Intent("com.zenmevia.android.sms.MESSAGE_DELIVERED");
                    intent.putExtra("message_id", smsMmsMessage.getId());
                    intent.putExtra("thread_id", smsMmsMessage.getThreadId());
                    context.sendBroadcast(intent);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored message, or an existing match during the initial import, or null when
     * there is no server id or the insert produced no id.
     */
    private SmsMmsMessage insertMessage(UserMessageSync syncMessage) {
        long serverMessageId = syncMessage.getMessageId();
        if (serverMessageId <= 0)
            return null; // no message id

        SmsMmsMessage smsMmsMessage = createSmsMessage(syncMessage);

        SmsMmsMessage existingMessage = null;

        // on initial sync check for existing messages in android db with the same content
        if (!prefs.isInitialMessageSyncComplete()) {
            // Example: the device holds two messages with the same content, and the first is
            // synced to another server id. The second is reused if it has no entry, no server id,
            // or this server id; otherwise a new copy is inserted.
            List<SmsMmsMessage> foundMessages = MessageManager.getMessages(context, smsMmsMessage);
            for (SmsMmsMessage foundMessage : foundMessages) {
                MessageSyncEntry foundSync = MessageSyncUtil.getMessage(context, foundMessage);
                if (foundSync == null || foundSync.getServerMessageId() == 0 || foundSync.getServerMessageId() == serverMessageId) {
                    // message not synced yet or same server id
                    existingMessage = foundMessage;
                    break;
                }
            }
        }

        // A reused message is not inserted again, and its thread is not recorded; handleServerSync
        // then creates its sync entry.
        if (existingMessage != null)
            return existingMessage;

        MessageManager.insertMessage(context, smsMmsMessage);

        // The insert counts as done when the message now has a positive id. The message is then
        // reloaded to get its stored values, such as the thread id.
        if (smsMmsMessage.getId() > 0) {
            SmsMmsMessage insertedMessage = MessageManager.getMessage(context, smsMmsMessage.getId(), 0);

            if (!smsMmsMessage.getRead()) {
                // keep an unread message unread after insertion
                if (insertedMessage.getRead()) {
                    insertedMessage.setRead(false);
                    MessageManager.updateMessage(context, insertedMessage, false);
                }

                // The notification is updated for each unread inserted message.
                MessageNotification.updateNotification(context, insertedMessage);
            }

            updateThreads.add(insertedMessage.getThreadId());

            return insertedMessage;
        }
        return null;
    }

    /**
     * The read flag only moves from unread to read, so a server that reports unread never marks a
     * local message unread.
     */
    private void updateSmsMessage(SmsMmsMessage smsMmsMessage, UserMessageSync syncMessage) {
        if (syncMessage.getRead() != null && syncMessage.getRead() && !smsMmsMessage.getRead())
            smsMmsMessage.setRead(true);

        int syncStatus = syncMessage.getStatus();
        int deliveryStatus = smsMmsMessage.getDeliveryStatus();

        // map the server status to the local delivery status
        if (deliveryStatus != 0) {
            // The mapping applies only when the local status is non-zero. Example: local 64 with
            // server 3 gives 128. Server 2 gives 0, after which later server statuses are no
            // longer applied. Any other server value writes back the current status unchanged.
            if (syncStatus == 1)
                deliveryStatus = 64;
            else if (syncStatus == 3)
                deliveryStatus = 128;
            else if (syncStatus == 2)
                deliveryStatus = 0;

            smsMmsMessage.setDeliveryStatus(deliveryStatus);
        }

        // The lock flag is copied as it is, including on inserts.
        smsMmsMessage.setLocked(syncMessage.getLocked());
    }

    /**
     * Builds a message that is not yet saved. A missing dateSent leaves the date unset, and a null
     * incoming flag files the message as sent.
     */
    private SmsMmsMessage createSmsMessage(UserMessageSync syncMessage) {
        SmsMmsMessage smsMmsMessage = new SmsMmsMessage();

        smsMmsMessage.setType(0);
        smsMmsMessage.setAddress(syncMessage.getAddress());
        smsMmsMessage.setBody(syncMessage.getMessage());

        if (syncMessage.getDateSent() != null)
            smsMmsMessage.setDate(syncMessage.getDateSent().getTime());

        // folder 1 = inbox, 2 = sent
        if (syncMessage.getIncoming() != null && syncMessage.getIncoming())
            smsMmsMessage.setFolder(1);
        else
            smsMmsMessage.setFolder(2);

        // Reuses the update mapping for read, status and lock, so inserted messages get the same
        // values an update would give.
        updateSmsMessage(smsMmsMessage, syncMessage);

        return smsMmsMessage;
    }

    /**
     * Example with a limit of 50 and 120 queued entries: successive calls return 50, 50 and 20
     * syncs, then null. Entries that fail checkValid are consumed without being sent, so a batch
     * may hold fewer than the limit. Returns null instead of an empty array.
     */
    private UserMessageSync[] getMessagesToSync() {
        UserMessageSync[] syncMessages = null;

        // The queue is loaded from the database only once per run, until onStartSync resets it.
        if (messagesToSync == null)
            messagesToSync = MessageSyncUtil.getMessagesToSync(context);

        if (messagesToSync != null) {
            List<UserMessageSync> userMessageSyncs = new ArrayList<UserMessageSync>();
            while (messagesToSync.size() > 0 && userMessageSyncs.size() < MESSAGES_PER_REQUEST) {
                MessageSyncEntry message = messagesToSync.get(0);
                messagesToSync.remove(0);

                if (MessageSyncUtil.checkValid(context, message))
                    userMessageSyncs.add(getSync(message));
            }
            if (userMessageSyncs.size() > 0)
                syncMessages = userMessageSyncs.toArray(new UserMessageSync[0]);
        }

        return syncMessages;
    }

    /**
     * Deletes carry only ids, operation and origin. Other operations also copy the device
     * message's content, with the address normalized.
     */
    private UserMessageSync getSync(MessageSyncEntry messageEntry) {
        UserMessageSync sync = new UserMessageSync();

        if (messageEntry != null) {
            sync.setDeviceMessageId((int) messageEntry.getMessageId());
            sync.setMessageId(messageEntry.getServerMessageId());
            sync.setOperation(messageEntry.getOperation());
            sync.setOrigin(messageEntry.getOrigin());

            if (sync.getOperation() != 2) {
                // For non-delete entries the device message is expected to exist; checkValid runs
                // before this in getMessagesToSync.
                SmsMmsMessage smsMmsMessage = MessageManager.getMessage(context, sync.getDeviceMessageId(), 0);

                sync.setAddress(I18n.normalizeMsisdn(smsMmsMessage.getAddress()));
                sync.setMessage(smsMmsMessage.getBody());
                sync.setIncoming(smsMmsMessage.getFolder() == 1);
                sync.setRead(smsMmsMessage.getRead());
                // The status mapping below is the reverse of updateSmsMessage: 64 gives 1, 128
                // gives 3, 0 gives 2 and -1 gives 0. Any other local status leaves the status
                // unset.
                sync.setLocked(smsMmsMessage.isLocked());

                // map the local delivery status to the server status
                if (smsMmsMessage.getDeliveryStatus() == -1)
                    sync.setStatus(0);
                else if (smsMmsMessage.getDeliveryStatus() == 0)
                    sync.setStatus(2);
                else if (smsMmsMessage.getDeliveryStatus() == 64)
                    sync.setStatus(1);
                else if (smsMmsMessage.getDeliveryStatus() == 128)
                    sync.setStatus(3);

                sync.setDateSent(new Date(smsMmsMessage.getDate()));
            }
        }

        return sync;
    }

    /**
     * Called from the finally block of sync. Each touched thread's conversation is refreshed, then
     * a single broadcast covers them all.
     */
    private void updateThreads() {
        if (updateThreads != null && !updateThreads.isEmpty()) {
            for (long threadId : updateThreads)
                MessageManager.updateConversation(context, threadId);

            // notify conversation list that new messages are available
            Intent intent = new Intent("com.zenmevia.android.sms.CONVERSATION_LIST_UPDATE");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Runs before any regular sync. A GET-only sync imports server messages first, and because the
     * initial flag is still unset, it reuses matching device messages instead of duplicating them.
     * On failure it returns false without setting the flag, so the next run tries again.
     */
    private boolean initialMessageSync() {
        boolean restoreMessages = prefs.restoreMessages();

        // Step 1: import messages from server
        if (sync(SyncMode.GET)) {

            // Step 2: register existing sms on the device which have no sync entry yet,
            // as inserted when restoring messages, otherwise as ignored
            Context ctx = App.getContext();
            // Conversations with a negative thread id are skipped. Only SMS without a sync entry
            // are registered, so the messages imported in step 1 keep their entries.
            List<Conversation> conversations = MessageManager.getConversationList(ctx, false);
            for (Conversation conversation : conversations) {
                if (conversation.getThreadId() >= 0) {
                    List<SmsMmsMessage> messages = MessageManager.getMessages(ctx, conversation.getThreadId(), null);
                    for (SmsMmsMessage message : messages) {
                        if (message.isTypeSms() && MessageSyncUtil.getMessage(ctx, message) == null) {
                            if (restoreMessages)
                                MessageSyncUtil.setMessageInserted(ctx, message, 0);
                            else
                                MessageSyncUtil.setMessageIgnored(ctx, message, 0);
                        }
                    }
                }
            }

            if (restoreMessages) {
                // Step 3: ignore not synced messages beyond the configured history limit
                DatabaseHelper dbHelper = new DatabaseHelper(ctx);
                // The database is opened just for this call and closed right after it.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                dbHelper.ignoreNotSyncedMessages(db, ctx.getResources().getInteger(R.integer.sync_message_history_limit));
                db.close();
            }

            // The flag is set only after all steps, and the caller's regular sync then runs in the
            // same onStartSync.
            App.getAccountPreferences().setInitialMessageSyncComplete(true);
            return true;
        }
        else
            return false;
    }

    /**
     * Handles one sync request at a time on the sync thread. stopSelf with the start id stops the
     * service only if no newer start has arrived.
     */
    private final class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncMode syncMode = (SyncMode) msg.obj;
            onStartSync(syncMode);
            stopSelf(msg.arg1);
        }
    }

    /**
     * Runs on the lock thread, which takes extLock outside sync rounds, so the
     * isHeldByCurrentThread checks tell whether the external lock is held. A second lock request
     * while it is held does nothing, so a single unlock releases it. If a sync round holds the
     * lock, extLock.lock blocks this thread until that round ends.
     */
    private final class LockHandler extends Handler {
        public LockHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.arg2;
            if (type == TYPE_LOCK) {
                if (!extLock.isHeldByCurrentThread()) {
                    extLock.lock();

                    // ensure unlock after timeout
                    postDelayed(autoUnlock, AUTO_UNLOCK_TIMEOUT);
                }
            }
            else if (type == TYPE_UNLOCK) {
                if (extLock.isHeldByCurrentThread()) {
                    removeCallbacks(autoUnlock);
                    extLock.unlock();
                }
            }
        }
    }

    /**
     * Posted on LockHandler, so it runs on the lock thread after AUTO_UNLOCK_TIMEOUT unless unlock
     * removed it first.
     */
    private Runnable autoUnlock = new Runnable() {
        @Override
        public void run() {
            if (extLock.isHeldByCurrentThread())
                extLock.unlock();
        }
    };

    /**
     * Identity of a server sync, used to detect duplicates within a run. Only equals is defined,
     * and that is what List.contains uses.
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
                SyncData s = (SyncData)o;
                return s.messageId == this.messageId && s.deviceMessageId == this.deviceMessageId && s.operation == this.operation;
            }
            else
                return false;
        }
    }
}
