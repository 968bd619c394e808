/*
 * Background service that uploads device contact changes to the server in batches. Static start
 * methods launch it, optionally only when AccountPreferences says a sync is due or pending. Each
 * start request is queued to a SyncHandler on its own thread, which holds a partial wake lock
 * while onStartSync runs. onStartSync checks connectivity and cloud-service use; sync then builds
 * the change list once, sends it in slices of CONTACTS_PER_REQUEST, and applies the server acks to
 * local contact state. Failure or lack of connection leaves the pending flag set so
 * startPendingSync can retry later.
 */
package com.zenmevia.android.sms.contact;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountManager;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.messaging.MessageNotification;
import com.zenmevia.android.sms.net.ConnectivityReceiver;
import com.zenmevia.android.sms.net.api.UserContactSyncEndpoint;
import com.zenmevia.android.sms.util.Base64;
import com.zenmevia.android.sms.util.ContactSyncUtil;
import com.zenmevia.api.domain.userContact.UserContactSync;
import com.zenmevia.api.domain.userContact.UserContactSyncAck;
import com.zenmevia.api.domain.userContact.UserContactSyncRequest;
import com.zenmevia.api.domain.userContact.UserContactSyncResponse;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncService extends Service {
    
    private static final String INTENT_EXTRA_REQUESTED_BY_USER = "requested_by_user";
    
    /**
     * Batch size read once from resources when the class loads; it caps each request's array and
     * is also sent to the server as the sync limit.
     */
    private static final int CONTACTS_PER_REQUEST = App.getContext().getResources().getInteger(R.integer.sync_contact_sync_limit);

    private Context context;
    private AccountPreferences prefs;
    private SyncHandler handler;
    /**
     * Queue of changes not yet sent in the current sync; null means it must be rebuilt from
     * ContactSyncUtil.
     */
    private List<UserContactSync> contactsToSync;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        context = App.getContext();
        prefs = App.getAccountPreferences();

        HandlerThread thread = new HandlerThread("ContactSyncThread");
        thread.start();
        handler = new SyncHandler(thread.getLooper());
    }
    
    @Override
    public void onDestroy() {
        handler.getLooper().quit();
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        // startId travels with the message so the handler can stop the service for exactly this
        // request once it is done.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    public static void start() {
        // The no-argument form starts only when a sync is deemed necessary and marks it as not
        // user-requested.
        ContactSyncService.start(true, false);
    }
    
    public static void start(boolean useSyncNecessaryCheck, boolean requestedByUser) {
        AccountPreferences prefs = App.getAccountPreferences();
        if (!useSyncNecessaryCheck || prefs.isContactSyncNecessary()) {
            Context context = App.getContext();
            Intent intent = new Intent(context, ContactSyncService.class);
            intent.putExtra(INTENT_EXTRA_REQUESTED_BY_USER, requestedByUser);
            context.startService(intent);
        }
    }
    
    public static void startPendingSync() {
        AccountPreferences prefs = App.getAccountPreferences();
        
        if (prefs.isContactSyncPending()) {
            ContactSyncService.start(false, false);
        }
    }
    
    protected void onStartSync(boolean requestedByUser) {
        // Read before it is overwritten, so it can be restored if the sync fails and can tell a
        // first sync (0) from later ones.
        long lastSyncTime = prefs.getLastContactSyncTime();
        
        if (!ConnectivityReceiver.isConnected(context)) {
            // Without a connection nothing is sent; the pending flag lets startPendingSync trigger
            // a sync later, bypassing the necessity check.
            prefs.setContactSyncPending(true);
        }
        else if (prefs.useCloudServices()) {
            // Clearing the queue forces getContactsToSync to collect a fresh list for this run.
            contactsToSync = null;
            prefs.setLastContactSyncTime(System.currentTimeMillis());
            
            // The notification shows for user-requested syncs and for the very first sync, when
            // lastSyncTime is 0.
            boolean showSyncNotification = true;
            
            if (!requestedByUser && lastSyncTime > 0) {
                // do not show notification on automatic sync
                showSyncNotification = false;
            }
            
            boolean syncSuccess = sync(showSyncNotification);
            
            // reset sync pending flag if success
            if (syncSuccess) {
                prefs.setContactSyncPending(false);
            }
            else {
                // set sync pending and reset lastSyncTime so that
                // the next sync will be considered.
                prefs.setContactSyncPending(true);
                prefs.setLastContactSyncTime(lastSyncTime);
            }
        }
    }
    
    private boolean sync(boolean showSyncNotification) {
        if (showSyncNotification) {
            MessageNotification.showSyncNotification(context, R.string.sync_contacts);
        }
        
        int deviceId = prefs.getDeviceId();
        
        try {
            UserContactSync[] contactsToSync = getContactsToSync();
            
            // Loops until the queue is empty: with 250 queued changes and a limit of 100, requests
            // carry 100, 100 and 50 entries, then getContactsToSync returns null and the loop
            // ends.
            while (contactsToSync != null && contactsToSync.length > 0) {
                UserContactSyncRequest req = new UserContactSyncRequest();
                req.setSyncs(contactsToSync);
                req.setDeviceId(deviceId);
                req.setSyncLimit(CONTACTS_PER_REQUEST);
                
                UserContactSyncResponse resp = UserContactSyncEndpoint.request(req);
                
                int errorCode = resp.getErrorCode();
                
                if (errorCode == 0) {
                    // Acks are applied only on error code 0; any non-zero code stops the remaining
                    // batches and reports failure.
                    handleServerAcks(resp.getSyncAcks());
                }
                else {
                    App.warn("server returned error code " + resp.getErrorCode());
                    
                    if (errorCode == 105) {
                        // the device id is no longer valid on the server
                        AccountManager.invalidateDeviceId(context);
                    }
                    
                    return false;
                }
                
                contactsToSync = getContactsToSync();
            }
            
            return true;
        }
        catch (Exception e) {
            // Any exception, such as a failed request, ends the sync as failed; the finally block
            // still hides the notification.
            App.error("contact sync failed", e);
            return false;
        }
        finally {
            if (showSyncNotification) {
                MessageNotification.hideSyncNotification(context, R.string.sync_contacts);
            }
        }
    }
    
    private UserContactSync[] getContactsToSync() {
        UserContactSync[] ret = null;
        
        if (contactsToSync == null) {
            contactsToSync = new ArrayList<UserContactSync>();
            
            List<ContactSyncEntry> contacts = ContactSyncUtil.getContactsToSync(context);
            
            for (ContactSyncEntry contact : contacts) {
                UserContactSync sync = getSync(contact);
                contactsToSync.add(sync);
            }
        }

        // Each call removes up to CONTACTS_PER_REQUEST entries from the front of the queue, so
        // successive calls walk through it in order; an empty queue yields null.
        if (contactsToSync != null) {
            int numToSync = contactsToSync.size();
            
            if (numToSync > 0) {
                ret = new UserContactSync[numToSync > CONTACTS_PER_REQUEST ? CONTACTS_PER_REQUEST : numToSync];
                
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = contactsToSync.get(0);
                    contactsToSync.remove(0);
                }
            }
        }
        
        return ret;
    }
    
    private UserContactSync getSync(ContactSyncEntry entry) {
        UserContactSync sync = new UserContactSync();
        
        // A null entry yields a sync object with only default fields.
        if (entry != null) {
            sync.setDeviceContactId((int)entry.getId());
            sync.setContactId(entry.getServerContactId());
            sync.setOperation(entry.getOperation());
            
            // operation 2 is a delete
            if (entry.getOperation() != 2) {
                sync.setMsisdns(entry.getMsisdnsAsList());
                sync.setName(entry.getName());
                sync.setContactGroups(entry.getGroupsAsList());
                
                if (entry.getAvatar() == null) {
                    sync.setAvatarData(null);
                    sync.setAvatarMimeType(null);
                }
                else {
                    // Avatar bytes are sent as Base64 text together with their MIME type; a
                    // missing avatar sends both fields as null.
                    String avatarData = new String(Base64.encode(entry.getAvatar()));
                    sync.setAvatarData(avatarData);
                    sync.setAvatarMimeType(entry.getAvatarMime());
                }
            }
        }
        
        return sync;
    }
    
    private void handleServerAcks(UserContactSyncAck[] acks) {
        if (acks != null) {
            for (UserContactSyncAck ack : acks) {
                // Each ack is handled separately, so one failure is logged and the rest are still
                // applied.
                try {
                    handleServerAck(ack);
                }
                catch (Exception e) {
                    App.error("failed to handle server ack: " + ack.getDeviceContactId(), e);
                }
            }
        }
    }
    
    private void handleServerAck(UserContactSyncAck ack) {
        int serverContactId = ack.getContactId();
        int deviceContactId = ack.getDeviceContactId();
        int operation = ack.getOperation();
        
        // Acks without a positive server and device id, or with an operation other than 0, 1 or 2,
        // change nothing locally; 0 and 1 mark the device contact as synced with the server id,
        // and 2 calls ContactSyncUtil.delete with the server id.
        if (serverContactId > 0 && deviceContactId > 0) {
            if (operation == 0 || operation == 1) {
                if (!ContactSyncUtil.setContactSynced(context, deviceContactId, serverContactId)) {
                    App.warn("processing ack was not successful for contactId: " + deviceContactId);
                }
            }
            else if (operation == 2) {
                if (!ContactSyncUtil.delete(context, serverContactId)) {
                    App.warn("processing ack was not successful for serverContactId: " + serverContactId);
                }
            }
        }
    }
    
    private final class SyncHandler extends Handler {
        private static final String PW_LOCK_NAME = "ContactSyncWakeLock";

        private PowerManager.WakeLock wakeLock;
        
        public SyncHandler(Looper looper) {
            super(looper);
            PowerManager powerManager = (PowerManager)(App.getContext().getSystemService(Context.POWER_SERVICE));
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PW_LOCK_NAME);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Messages run one at a time on the handler thread, so overlapping start requests are
            // synced in sequence; the wake lock keeps the CPU running for the whole sync.
            wakeLock.acquire();
            Intent intent = (Intent)msg.obj;
            boolean requestedByUser = intent != null && intent.getBooleanExtra(INTENT_EXTRA_REQUESTED_BY_USER, false);
            ContactSyncService.this.onStartSync(requestedByUser);
            wakeLock.release();
            // stopSelf with this startId stops the service only if no later start request has
            // arrived.
            ContactSyncService.this.stopSelf(msg.arg1);
        }
    }
}
