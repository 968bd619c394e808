/*
 * Uploads changed device contacts to the server in batches, then refreshes which phone numbers
 * belong to app users. startSync checks the contacts permission, a valid sync_mode extra,
 * connectivity and the cloud-services setting, then calls sync. sync drains batches from
 * getContactsToSync, sends each through UserContactSyncEndpoint and applies the returned acks to
 * local sync state. The pending queue, context and prefs are instance state set by startSync, so
 * the other methods work only after it has run. A failure at any stage marks the sync pending and
 * schedules PendingJobService to retry.
 */
package com.zenmevia.android.lib.net.sync;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountManager;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.contact.ContactApi;
import com.zenmevia.android.lib.contact.ContactSyncEntry;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.net.api.UserContactMsisdnsEndpoint;
import com.zenmevia.android.lib.net.api.UserContactSyncEndpoint;
import com.zenmevia.android.lib.util.ContactSyncUtil;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.api.domain.userContact.UserContactGetA2aMsisdnsResponse;
import com.zenmevia.api.domain.userContact.UserContactSync;
import com.zenmevia.api.domain.userContact.UserContactSyncAck;
import com.zenmevia.api.domain.userContact.UserContactSyncRequest;
import com.zenmevia.api.domain.userContact.UserContactSyncResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ContactSyncAction extends SyncAction {
  
  /**
   * Read once when the class loads, so App's context must already exist by then. It caps both the
   * batch size and the syncLimit sent with each request.
   */
  private static final int CONTACTS_PER_REQUEST =
      App.getContext().getResources().getInteger(R.integer.sync_contact_sync_limit);
  
  private static Logger logger = Logger.getLogger(ContactSyncAction.class);
  
  private Context context;
  private AccountPreferences prefs;
  
  /**
   * Queue of converted contacts still to send. Null means it is not loaded yet, and an empty list
   * means everything has been sent; startSync resets it to null before each run.
   */
  private List<UserContactSync> contactsToSync;
  
  public static enum SyncMode {
    FULL, NO_AVATARS
  }
  
  /**
   * Loads and converts all pending contacts on the first call only, so sendAvatar matters just for
   * that call; later calls take the next batch from the front. With 250 contacts and a limit of
   * 100 it returns 100, 100, 50 and then null, which ends the loop in sync.
   */
  private UserContactSync[] getContactsToSync(boolean sendAvatar) {
    if (contactsToSync == null) {
      contactsToSync = new ArrayList<UserContactSync>();
      for (ContactSyncEntry contact: ContactSyncUtil.getContactsToSync(context, sendAvatar)) {
        contactsToSync.add(getSync(contact));
      }
    }
    
    if (contactsToSync != null && contactsToSync.size() > 0) {
      int maxSize = contactsToSync.size();
      if (maxSize > CONTACTS_PER_REQUEST)
        maxSize = CONTACTS_PER_REQUEST;
      
      UserContactSync[] syncRequests = new UserContactSync[maxSize];
      for (int i = 0; i < maxSize; i++) {
        // Taking index 0 each time keeps the original order and shrinks the queue, so no contact
        // is sent twice.
        syncRequests[i] = contactsToSync.get(0);
        contactsToSync.remove(0);
      }
      return syncRequests;
    }
    return null;
  }

  /**
   * Builds the request object for one contact, and a null contact yields an empty sync. Operation
   * 2 sends only the ids and the operation; other operations also carry numbers, name, groups and,
   * where one is available, an avatar.
   */
  private UserContactSync getSync(ContactSyncEntry contact) {
    UserContactSync sync = new UserContactSync();
    if (contact != null) {
      sync.setDeviceContactId((int)contact.getId());
      sync.setContactId(contact.getServerContactId());
      sync.setOperation(contact.getOperation());

      if (contact.getOperation() != 2) {
        sync.setMsisdns(contact.getMsisdnsAsList());
        sync.setMsisdnsType(contact.getMsisdnsTypeAsList());
        sync.setName(contact.getName());
        sync.setContactGroups(contact.getGroupsAsList());

        // Cleared first so that a missing photo or any failure below leaves both avatar fields
        // null rather than partly set.
        sync.setAvatarData(null);
        sync.setAvatarMimeType(null);

        if (contact.getAvatarId() != 0) {
          byte[] avatar = null;
          // avatar mime type: 0 = jpeg, 1 = png, -1 = conversion failed
          int mimeType = 0;
          InputStream is =
              ContactApi.getInstance(context).openPhotoInputStream(contact.getContactId(), false);
          if (is != null) {
            try {
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              byte[] buffer = new byte[4096];
              int size;
              // Copies the photo stream in 4 KB chunks. Any read error is logged and leaves avatar
              // null, so no avatar is sent.
              while ((size = is.read(buffer)) > 0) {
                out.write(buffer, 0, size);
              }
              is.close();
              avatar = out.toByteArray();
            } catch (Exception e) {
              logger.warn("unable to load avatar - contactId: " + contact.getContactId());
            }
          }
          if (avatar != null) {
            try {
              // Photos over 8 KB are decoded, scaled to 96x96 and re-encoded as JPEG at quality
              // 80, so mimeType stays 0. Smaller photos keep their bytes when they are JPEG or
              // PNG, and other formats are converted to PNG.
              if (avatar.length > 8192) {
                Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length),
                    96, 96, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                avatar = out.toByteArray();
              } else {
                String contentType = ImageUtil.guessImageType(avatar);
                if ("image/jpeg".equals(contentType)) {
                  // nothing to do
                } else if ("image/png".equals(contentType)) {
                  mimeType = 1;
                } else {
                  // convert to png
                  Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                  ByteArrayOutputStream out = new ByteArrayOutputStream();
                  bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                  avatar = out.toByteArray();
                  mimeType = 1;
                }
              }
            } catch (Exception e) {
              // Any decode or compression error lands here, for example bytes that cannot be
              // decoded into a bitmap, and the avatar is then left out of the request.
              mimeType = -1;
              logger.warn("unable to convert avatar - contactId: " + contact.getContactId());
            }

            if (mimeType != -1) {
              if (logger.isDebugEnabled()) {
                logger.debug("avatar size: " + avatar.length + " bytes");
              }
              // Encoded without line breaks so the avatar stays a single string in the request.
              sync.setAvatarData(new String(Base64.encode(avatar, Base64.NO_WRAP)));
              sync.setAvatarMimeType(mimeType);
            }
          }
        }
      }
    }

    return sync;
  }
  
  /**
   * Both ids must be positive for an ack to change local state. Operations 0 and 1 record the
   * server id against the device contact, operation 2 removes the entry by server id, and any
   * other operation is ignored.
   */
  private void handleServerAck(UserContactSyncAck ack) {
    int serverContactId = ack.getContactId();
    int contactId = ack.getDeviceContactId();
    int operation = ack.getOperation();
    
    if (logger.isDebugEnabled()) {
      logger.debug("processing ack for contactId: " + contactId
          + ", serverContactId: " + serverContactId);
    }
    
    if (serverContactId > 0 && contactId > 0) {
      switch (operation) {
        case 0:
        case 1:
          if (!ContactSyncUtil.setContactSynced(context, contactId, serverContactId)) {
            logger.warn("processing ack was not successful for contactId: " + contactId);
          }
          break;
        case 2:
          if (!ContactSyncUtil.delete(context, serverContactId)) {
            logger.warn("processing ack was not successful for serverContactId: " + serverContactId);
          }
          break;
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug("invalid contactId: " + contactId
          + ", serverContactId: " + serverContactId);
    }
  }
  
  private void handleServerAcks(UserContactSyncAck[] acks) {
    if (acks == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("no acks from server");
      }
      return;
    }
    // Each ack is handled on its own, so one failure is logged and the remaining acks still apply.
    for (UserContactSyncAck ack: acks) {
      try {
        handleServerAck(ack);
      } catch (Exception e) {
        logger.error("failed to handle server ack: " + ack.getDeviceContactId(), e);
      }
    }
  }
  
  /**
   * Returns true only when every batch was accepted and the number lookup succeeded. Any exception
   * or non-zero error code stops the run and returns false, leaving unsent contacts for the next
   * run.
   */
  private boolean sync(SyncMode syncMode) {
    int deviceId = prefs.getDeviceId();

    try {
      UserContactSync[] contactsToSync =
          getContactsToSync(syncMode != SyncMode.NO_AVATARS);
      while (contactsToSync != null && contactsToSync.length > 0) {
        UserContactSyncRequest request = new UserContactSyncRequest();
        request.setSyncs(contactsToSync);
        request.setDeviceId(deviceId);
        request.setSyncLimit(CONTACTS_PER_REQUEST);
        UserContactSyncResponse response = UserContactSyncEndpoint.request(request);
        
        // Error 105 means the server rejected the device id. It is flagged invalid both in prefs
        // and through AccountManager before the run aborts.
        switch (response.getErrorCode()) {
          case 0:
            handleServerAcks(response.getSyncAcks());
            break;
          case 105: {
            logger.warn("server returned error code " + response.getErrorCode());
            if (logger.isDebugEnabled()) {
              logger.debug("invalid deviceId");
            }
            prefs.setDeviceInvalidated(true);
            AccountManager.invalidateDeviceId(context);
            return false;
          }
          default:
            logger.warn("server returned error code " + response.getErrorCode());
            return false;
        }
        
        contactsToSync = getContactsToSync(syncMode != SyncMode.NO_AVATARS);
      }
      
      // Runs only after the upload loop has finished without error.
      UserContactGetA2aMsisdnsResponse response = UserContactMsisdnsEndpoint.getA2aMsisdns();
      
      if (response.getErrorCode() == 0) {
        if (response.getMsisdns() != null) {
          String[] msisdns = response.getMsisdns();
          // Each returned number is marked as an available friend. The ordered broadcast, limited
          // to this package, goes out whenever the list is non-null, even if it is empty.
          for (int i = 0; i < msisdns.length; i++) {
            FriendsCache.setFriendAvailable(msisdns[i], true, false);
          }
          Intent intent = new Intent("com.zenmevia.android.lib.INTENT_FRIENDLIST_UPDATED");
          intent.setPackage(context.getPackageName());
          context.sendOrderedBroadcast(intent, null);
        }
      } else {
        logger.warn("server returned error code " + response.getErrorCode());
        return false;
      }
    } catch (Exception e) {
      logger.error("contact sync failed", e);
      return false;
    }

    return true;
  }
  
  /**
   * Entry point run on the sync thread. It fills context and prefs, which the other methods depend
   * on, and returns true only after a fully successful sync.
   */
  @Override
  public boolean startSync(Intent intent) {
    context = App.getContext();
    prefs = App.getAccountPreferences();
    
    // check permission
    if (!PermissionUtil.checkPermissions(context, Manifest.permission.READ_CONTACTS)) {
      return false;
    }
    
    SyncMode syncMode = null;
    try {
      // A missing or unknown sync_mode extra makes valueOf throw, so the sync is refused.
      syncMode = SyncMode.valueOf(intent.getStringExtra("sync_mode"));
    } catch (Exception e) {
      logger.error("invalid sync mode", e);
      return false;
    }
    intent.getBooleanExtra("manual_sync", false);

    // Without a connection the sync is marked pending and handed to PendingJobService. A disabled
    // cloud-services setting, by contrast, just returns false and schedules nothing.
    if (!PendingJobService.isConnected(context)) {
      // no internet connection - wait
      prefs.setContactSyncPending(true);
      PendingJobService.schedule(context);
      return false;
    }

    if (!prefs.useCloudServices()) {
      if (logger.isDebugEnabled()) {
        logger.debug("cloud services not enabled => no sync");
      }
      return false;
    }

    contactsToSync = null;
    if (sync(syncMode)) {
      prefs.setContactSyncPending(false);
      prefs.setLastContactSyncTime(System.currentTimeMillis());
      // Only a FULL run counts as the initial contact sync, so NO_AVATARS runs never set this
      // flag.
      if (syncMode == SyncMode.FULL
          && !prefs.isInitialContactSyncComplete()) {
        prefs.setInitialContactSyncComplete(true);
      }
      return true;
    }

    // Any failure inside sync is retried later through the pending job.
    prefs.setContactSyncPending(true);
    PendingJobService.schedule(context);
    return false;
  }

}
