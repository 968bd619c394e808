/*
 * Runs one contact sync pass: it loads local contacts that need syncing, sends them to the server
 * in batches, and applies the server's acks to local contacts. It then fetches the list of msisdns
 * from the server, marks each one available in FriendsCache and broadcasts that the friend list
 * changed. startSync checks connectivity and settings, calls sync, and records the outcome in
 * AccountPreferences as the pending flag, last sync time and initial-sync flag. contactsToSync is
 * shared across calls within a run: sync pulls batches from it through getContactsToSync until it
 * is empty.
 */
package com.zenmevia.android.sms.net.sync;

import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountManager;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.contact.ContactSyncEntry;
import com.zenmevia.android.sms.contact.FriendsCache;
import com.zenmevia.android.sms.messaging.MessageNotification;
import com.zenmevia.android.sms.net.ConnectivityReceiver;
import com.zenmevia.android.sms.net.api.UserContactMsisdnsEndpoint;
import com.zenmevia.android.sms.net.api.UserContactSyncEndpoint;
import com.zenmevia.android.sms.util.Base64;
import com.zenmevia.android.sms.util.ContactSyncUtil;
import com.zenmevia.api.domain.userContact.UserContactGetA2aMsisdnsResponse;
import com.zenmevia.api.domain.userContact.UserContactSync;
import com.zenmevia.api.domain.userContact.UserContactSyncAck;
import com.zenmevia.api.domain.userContact.UserContactSyncRequest;
import com.zenmevia.api.domain.userContact.UserContactSyncResponse;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncAction extends SyncAction {

  /**
   * Batch size, read from a resource once when the class loads; it is also sent to the server as
   * the request's sync limit.
   */
  private static final int CONTACTS_PER_REQUEST = App.getContext().getResources()
      .getInteger(R.integer.sync_contact_sync_limit);

  public static final String INTENT_EXTRA_SYNC_MODE = "sync_mode";
  public static final String INTENT_EXTRA_MANUAL_SYNC = "manual_sync";

  /**
   * NO_AVATARS makes getContactsToSync load entries with includeAvatars set to false.
   */
  public enum SyncMode {
    FULL, NO_AVATARS
  }

  private Context context;
  private AccountPreferences prefs;
  /**
   * Queue of entries still to send in this run; null means it is not loaded yet, and each
   * getContactsToSync call removes one batch from its front.
   */
  private List<UserContactSync> contactsToSync;

  @Override
  public void startSync(Intent intent) {
    context = App.getContext();
    prefs = App.getAccountPreferences();

    SyncMode syncMode = null;
    try {
      // A missing extra gives null and an unknown name makes valueOf throw; either way the run
      // ends here without setting the pending flag.
      syncMode = SyncMode.valueOf(intent.getStringExtra(INTENT_EXTRA_SYNC_MODE));
    } catch (Exception ex) {
      App.error("invalid sync mode", ex);
      return;
    }

    boolean manualSync = intent.getBooleanExtra(INTENT_EXTRA_MANUAL_SYNC, false);

    // no connectivity, mark the sync as pending
    if (!ConnectivityReceiver.isConnected(context)) {
      prefs.setContactSyncPending(true);
      return;
    }

    // With cloud services off, the run ends without touching the pending flag or the sync time.
    if (!prefs.useCloudServices()) {
      return;
    }

    // Reset so that the first getContactsToSync call in this run loads a fresh list.
    contactsToSync = null;
    boolean showSyncNotification = false;
    // The notification shows for manual runs and until a full sync has succeeded, so both the
    // NO_AVATARS run and the following FULL run of a first sync show it.
    if (manualSync
        || (prefs.isInitialContactSyncComplete() == false)) {
      showSyncNotification = true;
    }
    if (showSyncNotification) {
      MessageNotification.showSyncNotification(context, R.string.sync_contacts);
    }

    if (sync(syncMode)) {

      prefs.setContactSyncPending(false);
      prefs.setLastContactSyncTime(System.currentTimeMillis());
      // Only a successful FULL run completes the initial sync; a NO_AVATARS run leaves the flag
      // false, so SyncService.startSyncs keeps scheduling the avatar-free pass first.
      if ((syncMode == SyncMode.FULL) && (!prefs.isInitialContactSyncComplete())) {
        prefs.setInitialContactSyncComplete(true);
      }
    } else {
      // On failure the sync stays pending, and SyncService.startPendingSyncs retries it as FULL.
      prefs.setContactSyncPending(true);
    }

    if (showSyncNotification) {
      MessageNotification.hideSyncNotification(context, R.string.sync_contacts);
    }
  }

  private boolean sync(SyncMode syncMode) {

    int deviceId = prefs.getDeviceId();

    try {
      UserContactSync[] syncEntries;

      boolean syncAvatars = syncMode != SyncMode.NO_AVATARS;

      // Sends one batch per loop until the queue is empty; with nothing to sync, no request is
      // sent and only the msisdn fetch below runs.
      while ((syncEntries = getContactsToSync(syncAvatars)) != null && syncEntries.length > 0) {
        UserContactSyncRequest req = new UserContactSyncRequest();
        req.setSyncs(syncEntries);
        req.setDeviceId(deviceId);
        req.setSyncLimit(CONTACTS_PER_REQUEST);

        // send request
        UserContactSyncResponse response = UserContactSyncEndpoint.request(req);
        int errorCode = response.getErrorCode();
        // Any nonzero code ends the run at once and the rest of the queue is not sent; the caller
        // then marks the sync pending.
        if (errorCode != 0) {
          App.warn("server returned error code " + response.getErrorCode());
          if (errorCode == 105) {
            // invalid device id
            AccountManager.invalidateDeviceId(context);
          }
          return false;
        }

        // successfully processed contacts
        // handle acks - remove dirty bit, set server contact id, delete
        // contact
        handleServerAcks(response.getSyncAcks());
      }

      // get a2a msisdns
      UserContactGetA2aMsisdnsResponse contactMsisdnResponse =
          UserContactMsisdnsEndpoint.getA2aMsisdns();
      // A failed or empty msisdn reply does not fail the sync; the method still returns true.
      if ((contactMsisdnResponse.getErrorCode() == 0) && (contactMsisdnResponse.getMsisdns() != null)) {
        String[] a2aMsisdns = contactMsisdnResponse.getMsisdns();
        for (int i=0; i<a2aMsisdns.length; i++) {
          FriendsCache.setFriendAvailable(a2aMsisdns[i], true, false);
        }
        
        // notify
        Intent intent = new Intent("com.zenmevia.android.sms.INTENT_FRIENDLIST_UPDATED");
        // Sent with no receiver permission, and only when an msisdn list arrived.
        context.sendOrderedBroadcast(intent, null);  
      }

      return true;

    } catch (Exception ex) {
      App.error("contact sync failed", ex);
    }

    return false;
  }

  /**
   * Returns the next batch of at most CONTACTS_PER_REQUEST entries, or null when none remain. The
   * full list is loaded from ContactSyncUtil only on the first call of a run, so includeAvatars
   * matters only then. For example, with a limit of 50 and 120 entries, the calls return 50, 50
   * and 20 entries, then null.
   */
  private UserContactSync[] getContactsToSync(boolean includeAvatars) {

    // get all contacts for sync in first loop
    if (contactsToSync == null) {
      contactsToSync = new ArrayList<UserContactSync>();

      for (ContactSyncEntry syncEntry : ContactSyncUtil.getContactsToSync(context, includeAvatars)) {
        contactsToSync.add(getSync(syncEntry));
      }
    }

    // get contacts for current remote request
    if (contactsToSync != null) {
      int num = contactsToSync.size();
      if (num > 0) {
        if (num > CONTACTS_PER_REQUEST) {
          num = CONTACTS_PER_REQUEST;
        }
        UserContactSync[] ret = new UserContactSync[num];
        for (int i = 0; i < ret.length; i++) {
          // Taking from index 0 keeps the entries in the order ContactSyncUtil returned them.
          ret[i] = contactsToSync.get(0);
          contactsToSync.remove(0);
        }

        return ret;
      }
    }
    return null;
  }

  /**
   * Builds the request entry for one local contact; a null entry yields an empty UserContactSync.
   */
  private UserContactSync getSync(ContactSyncEntry syncEntry) {
    UserContactSync sync = new UserContactSync();

    if (syncEntry != null) {
      // The local id is narrowed from long to int for the request field.
      sync.setDeviceContactId((int) syncEntry.getId());
      sync.setContactId(syncEntry.getServerContactId());
      sync.setOperation(syncEntry.getOperation());
      // operation 2 is a delete, which carries no contact data
      if (syncEntry.getOperation() != 2) {
        sync.setMsisdns(syncEntry.getMsisdnsAsList());
        sync.setName(syncEntry.getName());
        sync.setContactGroups(syncEntry.getGroupsAsList());
        // With no avatar, both avatar fields are set to null together; otherwise the bytes go as a
        // Base64 string along with their MIME type.
        if (syncEntry.getAvatar() == null) {
          sync.setAvatarData(null);
          sync.setAvatarMimeType(null);
        } else {
          String avatarData = new String(Base64.encode(syncEntry.getAvatar()));
          sync.setAvatarData(avatarData);
          sync.setAvatarMimeType(syncEntry.getAvatarMime());
        }
      }
    }

    return sync;
  }

  /**
   * Each ack is handled in its own try, so one failure is logged and the rest still run; the batch
   * still counts as sent.
   */
  private void handleServerAcks(UserContactSyncAck[] serverAcks) {

    if (serverAcks != null) {
      for (UserContactSyncAck serverAck : serverAcks) {
        try {
          handleServerAck(serverAck);
        } catch (Exception ex) {
          App.error("failed to handle server ack: "
              + serverAck.getDeviceContactId(), ex);
        }
      }
    }
  }

  /**
   * Acts only when both ids are positive: ops 0 and 1 record the server id on the local contact
   * through setContactSynced, op 2 deletes by server id, and other ops are ignored. A false result
   * is only logged.
   */
  private void handleServerAck(UserContactSyncAck serverAck) {

    int serverContactId = serverAck.getContactId();
    int contactId = serverAck.getDeviceContactId();
    int op = serverAck.getOperation();

    if ((serverContactId > 0) && (contactId > 0)) {
      if ((op == 0)
          || (op == 1)) {
        if (!ContactSyncUtil.setContactSynced(context, contactId, serverContactId)) {
          App.warn("processing ack was not successful for contactId: "
              + contactId);
        }
      } else if (op == 2) {
        if (!ContactSyncUtil.delete(context, serverContactId)) {
          App.warn("processing ack was not successful for serverContactId: "
              + serverContactId);
        }
      }
    }
  }
}
