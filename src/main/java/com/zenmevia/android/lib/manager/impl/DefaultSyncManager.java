/*
 * Turns changes in the device's SMS/MMS store and in account state into requests to SyncService.
 * checkMessages chooses between a full reconciliation, a scan of recent messages, or a
 * single-message lookup. It records what changed through MessageUtil and MessageSyncUtil, and
 * starts a message sync only when a change was recorded. Each start method builds an Intent aimed
 * at SyncService with an action string and extras, and passes it to
 * DaggerForegroundService.startForegroundService together with a delay. startSyncs and
 * startPendingSyncs combine these starters according to flags read from AccountPreferences.
 */
package com.zenmevia.android.lib.manager.impl;

import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.net.sync.CallSyncAction;
import com.zenmevia.android.lib.net.sync.ContactSyncAction;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageUtil;

import java.util.List;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class DefaultSyncManager implements SyncManager {

    private static Logger logger = Logger.getLogger(DefaultSyncManager.class);

    /**
     * Filled by the inject adapter after construction. The message queries and every Intent built
     * here use it, so it must be set before any method is called.
     */
    @Inject
    Context context;

    public DefaultSyncManager() {
        super();
    }

    /**
     * Reads up to 10 MMS messages (type argument 1) newer than three days ago and records each one
     * through updateInsertMessageSync. It returns true if any call reported a change. A failed
     * query is retried once.
     */
    private boolean checkMms() {
        // The product is computed in int: 72*60*60*1000 = 259,200,000, which fits in int, so
        // nothing overflows before it is subtracted from the long time.
        long minDate = System.currentTimeMillis() - (72 * 60 * 60 * 1000); // 3 days
        int maxCount = 10;
        List<SmsMmsMessage> messages = null;
        try {
            messages = MessageManager.getNewerMessages(context, minDate, 1, maxCount);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger
                        .debug("querying newly inserted messages failed on first try ... lets try again with some delay", e);
            }
            try {
                // try again in 1000ms
                Thread.sleep(1000);
                messages = MessageManager.getNewerMessages(context, minDate, 1, maxCount);
            } catch (Exception e2) {
                // give up
                if (logger.isDebugEnabled()) {
                    logger.debug("retrieving newly inserted messages failed again ... giving up", e2);
                }
                // Returning false here means checkMessages starts no message sync for this event.
                return false;
            }
        }
        boolean startMessageSync = false;
        if (logger.isDebugEnabled()) {
            logger.debug("got " + messages.size() + " mms to process");
        }
        // The loop does not stop at the first change, so every fetched message is still recorded.
        for (SmsMmsMessage message : messages) {
            if (MessageUtil.updateInsertMessageSync(context, message, true)) {
                startMessageSync = true;
            }
        }
        return startMessageSync;
    }

    /**
     * Same flow as checkMms, but with type argument 0 for SMS, and the same single retry after one
     * second.
     */
    private boolean checkSms() {
        long minDate = System.currentTimeMillis() - (72 * 60 * 60 * 1000); // 3 days
        int maxCount = 10;
        List<SmsMmsMessage> messages = null;
        try {
            messages = MessageManager.getNewerMessages(context, minDate, 0, maxCount);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger
                        .debug("querying newly inserted messages failed on first try ... lets try again with some delay", e);
            }
            try {
                // try again in 1000ms
                Thread.sleep(1000);
                messages = MessageManager.getNewerMessages(context, minDate, 0, maxCount);
            } catch (Exception e2) {
                // give up
                if (logger.isDebugEnabled()) {
                    logger.debug("retrieving newly inserted messages failed again ... giving up", e2);
                }
                return false;
            }
        }
        boolean startMessageSync = false;
        if (logger.isDebugEnabled()) {
            logger.debug("got " + messages.size() + " sms to process");
        }

        for (SmsMmsMessage message : messages) {
            if (MessageUtil.updateInsertMessageSync(context, message, true)) {
                startMessageSync = true;
            }
        }
        return startMessageSync;
    }

    /**
     * mms == null runs a full reconciliation of the sync entries. mms set without messageId scans
     * recent messages of that type. When both are set, only the one message is looked up.
     */
    @Override
    public void checkMessages(Boolean mms, Long messageId) {
        // The lock is released in the finally block, so an exception from any of the checks below
        // cannot leave it held.
        MessageSyncAction.lock("ListenerEventHandlerService");
        // Both caches are cleared before the lookups below run, so those lookups start from empty
        // caches.
        MessageManager.clearCanoncialAddressCache();
        MessageManager.clearConversationListCache();
        try {
            if (mms == null) {
                if (MessageSyncUtil.updateMessageSyncEntries(context)) {
                    startMessageSync();
                }
            } else if (messageId == null) {
                boolean startMessageSync = false;
                if (mms) {
                    startMessageSync = checkMms();
                } else {
                    startMessageSync = checkSms();
                }
                if (startMessageSync) {
                    startMessageSync();
                }

            } else {
                // Uses 1 for MMS and 0 for SMS, the same codes checkMms and checkSms pass to
                // getNewerMessages.
                int type = mms ? 1 : 0;
                SmsMmsMessage message = MessageManager.getMessage(context, messageId, type);
                // A null result means the id no longer resolves to a message, so the sync entry is
                // marked deleted instead of being updated.
                if (message == null) {
                    // deleted
                    MessageSyncUtil.setMessageDeleted(context, messageId, type);
                } else if (!message.isTypeMms() || message.getMmsMessageType() != 130) {
                    // 130 = mms notification indication, skipped until downloaded
                    if (MessageUtil.updateInsertMessageSync(context, message, true)) {
                        startMessageSync();
                    }
                }
            }
        } finally {
            MessageSyncAction.unlock();
        }
    }

    /**
     * Protected, so a subclass can change the message sync intent. The sync mode is stored as its
     * enum name string.
     */
    protected Intent getStartMessageSyncIntent(boolean manualSync, boolean fullSync, MessageSyncAction.SyncMode syncMode, boolean welcomeMessage) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("com.zenmevia.android.lib.MESSAGE_SYNC");
        intent.putExtra("sync_mode", syncMode.name());
        intent.putExtra("manual_sync", manualSync);
        intent.putExtra("full_sync", fullSync);
        return intent;
    }

    @Override
    public void startCallSync() {
        // The default call sync: not manual, not full, FULL mode and no delay.
        startCallSync(false, false, CallSyncAction.SyncMode.FULL, 0);
    }

    /**
     * The NO_AVATARS mode selects the separate CONTACT_SYNC_FAST action. Every other mode uses
     * CONTACT_SYNC.
     */
    public void startContactSync(boolean manualSync, ContactSyncAction.SyncMode syncMode, long delay) {
        Intent intent = new Intent(context, SyncService.class);
        if (syncMode == ContactSyncAction.SyncMode.NO_AVATARS) {
            intent.setAction("com.zenmevia.android.lib.CONTACT_SYNC_FAST");
        } else {
            intent.setAction("com.zenmevia.android.lib.CONTACT_SYNC");
        }
        intent.putExtra("sync_mode", syncMode.name());
        intent.putExtra("manual_sync", manualSync);
        DaggerForegroundService.startForegroundService(context, intent, delay);
    }

    @Override
    public void startGroupsSync(long delay) {
        // The request is sent only when groups are enabled and the account has an MSISDN.
        // Otherwise the call does nothing.
        if (GroupsUtil.isGroupsEnabled()) {
            if (App.getAccountPreferences().getMsisdn() != null) {
                Intent intent = new Intent(context, SyncService.class);
                intent.setAction("com.zenmevia.android.lib.GROUPS_SYNC");
                DaggerForegroundService.startForegroundService(context, intent, delay);
            }
        }
    }

    @Override
    public void startMessageSync() {
        // Goes through startMessageSync(long), which sets welcomeMessage to true.
        startMessageSync(0);
    }

    @Override
    public void startPendingSyncs() {
        // Each pending flag is checked on its own. Any pending sync starts with no delay and is
        // not a manual sync.
        AccountPreferences accountPreferences = App.getAccountPreferences();

        if (accountPreferences.isContactSyncPending()) {
            startContactSync(false, ContactSyncAction.SyncMode.FULL, 0);
        }
        MessageSyncAction.SyncMode pendingMessageSync = accountPreferences.getPendingMessageSync();
        if (pendingMessageSync != null) {
            // Restarts the message sync in whatever mode was stored as pending.
            startMessageSync(false, false, pendingMessageSync, false, 0);
        }
        if (accountPreferences.isCallSyncPending()) {
            startCallSync(false, false, CallSyncAction.SyncMode.FULL, 0L);
        }

    }

    @Override
    public void startSyncs(boolean manualSync, boolean fullSync) {
        AccountPreferences accountPreferences = App.getAccountPreferences();

        // Until the first contact sync has completed, a fast contact sync without avatars is
        // requested first. For example, a fresh account with the call log enabled gets up to five
        // requests: fast contacts, messages, full contacts, groups and calls.
        if (!accountPreferences.isInitialContactSyncComplete()) {
            startContactSync(manualSync, ContactSyncAction.SyncMode.NO_AVATARS, 0);
        }

        startMessageSync(manualSync, fullSync, MessageSyncAction.SyncMode.FULL, false, 0);
        // The full contact sync is still requested after the fast one. fullSync is not passed to
        // contact syncs.
        startContactSync(manualSync, ContactSyncAction.SyncMode.FULL, 0);
        startGroupsSync(0);
        if (accountPreferences.isCallLogEnabled()) {
            startCallSync(manualSync, fullSync, CallSyncAction.SyncMode.FULL, 0L);
        }
    }

    @Override
    public void startCallSync(boolean manualSync, boolean fullSync, CallSyncAction.SyncMode syncMode, long delay) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("com.zenmevia.android.lib.CALL_SYNC");
        // Unlike the message and contact intents, this puts the enum itself as a Serializable
        // extra rather than its name.
        intent.putExtra("sync_mode", syncMode);
        intent.putExtra("manual_sync", manualSync);
        intent.putExtra("full_sync", fullSync);

        DaggerForegroundService.startForegroundService(context, intent, delay);
    }

    @Override
    public void startMessageSync(long delay) {
        // Automatic message sync: not manual, not full, FULL mode, and welcomeMessage set to true.
        startMessageSync(false, false, MessageSyncAction.SyncMode.FULL, true, delay);
    }

    @Override
    public void startMessageSync(boolean manualSync, boolean fullSync, MessageSyncAction.SyncMode syncMode,
                                 boolean welcomeMessage, long delay) {
        // The delay is not part of the Intent. It goes only to startForegroundService.
        Intent i = getStartMessageSyncIntent(manualSync, fullSync, syncMode, welcomeMessage);
        DaggerForegroundService.startForegroundService(context, i, delay);
    }

}
