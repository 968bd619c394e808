/*
 * Reconciles the phone's contacts with a sync table behind a content provider. getContactsToSync
 * first marks or removes rows whose contact has vanished. It then builds a fresh entry per
 * contact, writes rows that differ, and returns what the provider reports as pending. Each row
 * carries an operation code: 1 add, 0 update, 2 delete, -1 nothing to do. The other methods set
 * these codes and server ids or clear the table.
 */
package com.zenmevia.android.sms.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.contact.ContactApi;
import com.zenmevia.android.sms.contact.ContactManager;
import com.zenmevia.android.sms.contact.ContactSyncEntry;
import com.zenmevia.android.sms.contact.PhoneContact;
import com.zenmevia.android.sms.provider.ContactSyncProvider.ContactSync;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactSyncUtil {
  
  /**
   * Side length in pixels for avatars over 8192 bytes.
   */
  private static final int AVATAR_SIZE = 96;
  
  /**
   * Static synchronized locks the class, so two reconciliations never interleave their table reads
   * and writes; the other methods here take no lock.
   */
  public static synchronized List<ContactSyncEntry> getContactsToSync(Context context, boolean loadAvatars) {
    ContactApi ca = ContactApi.getInstance(context);
    
    List<PhoneContact> phoneContacts = ContactManager.getPhoneContacts(context);
    
    // delete contacts of sync table, which are not in phone anymore
    List<ContactSyncEntry> syncs = getAllContacts(context);
    for (ContactSyncEntry entry : syncs) {
      // existsContact scans the whole phone list for each row, so this loop costs rows times
      // contacts comparisons.
      if (!existsContact(phoneContacts, entry.getContactId())) {
        // A row with a server id has reached the server, so it is kept in state 2 for the deletion
        // to be sent; a row without one is removed outright.
        if (entry.getServerContactId() > 0) {
          // mark contact as deleted, but keep entry in db
          setDeleted(context, entry.getServerContactId());
        }
        else {
          deleteById(context, entry.getId());
        }
      }
    }
    
    // update/insert sync table
    for (PhoneContact contact : phoneContacts) {
      // Each fresh entry starts with operation -1 and no server id.
      ContactSyncEntry entry = createSyncEntry(ca, contact, loadAvatars);
      if (entry == null) {
        // A failed entry is skipped, so later phone contacts are still synced this round, and
        // pending entries are still returned.
        continue;
      }
      
      ContactSyncEntry dbEntry = ContactSyncUtil.getContact(context, contact.getId()); 
      // No row exists yet for this phone contact id.
      if (dbEntry == null) {
        // operation 1: add
        entry.setOperation(1);
        ContactSyncUtil.insertEntry(context, entry);
      }
      else {
        // Unchanged contacts cause no write, so their rows keep their operation, e.g. a row set to
        // -1 by setContactSynced stays at -1.
        if (!equals(entry, dbEntry)) {
          // Copying the row id makes updateEntry target the existing row.
          entry.setId(dbEntry.getId());
          if (dbEntry.getOperation() == 1) {  // a contact still pending as add stays in add state
            entry.setOperation(1);
          }
          else {
            // contact must get update state and key from sync table, if not in add state
            entry.setServerContactId(dbEntry.getServerContactId());
            // Without the server id copied above, updateEntry would write server_contact_id as
            // NULL, since the fresh entry has none.
            entry.setOperation(0);
          }
          ContactSyncUtil.updateEntry(context, entry);
        }
      }
    }
    
    // Read after all writes, so the result reflects this round's inserts and updates.
    return ContactSyncUtil.getPendingContacts(context);
  }
  
  public static List<ContactSyncEntry> getAllContacts(Context context) {
    List<ContactSyncEntry> ret = new ArrayList<ContactSyncEntry>();
    
    Cursor c = context.getContentResolver().query(ContactSync.CONTENT_URI, null, null, null, null);
    while (c.moveToNext()) {
      ret.add(getContactFromCursor(c));
    }
    c.close();
    
    return ret;
  }
  
  public static List<ContactSyncEntry> getPendingContacts(Context context) {
    List<ContactSyncEntry> ret = new ArrayList<ContactSyncEntry>();
    
    Cursor c = context.getContentResolver().query(ContactSync.CONTENT_URI_PENDING, null, null, null, null);
    while (c.moveToNext()) {
      ret.add(getContactFromCursor(c));
    }
    c.close(); 
    
    return ret;
  }
  
  public static ContactSyncEntry getContact(Context context, long contactId) {
    ContactSyncEntry ret = null;
    
    // Looks up by phone contact id, not row id; the first matching row is returned, or null if
    // there is none.
    Uri uri = ContentUris.withAppendedId(ContactSync.CONTENT_URI_CONTACT, contactId);
    Cursor c = context.getContentResolver().query(uri, null, null, null, null);
    if (c.moveToNext()) {
      ret = getContactFromCursor(c);
    }
    c.close();   
    
    return ret;
  }
  
  public static ContactSyncEntry getServerContact(Context context, long serverContactId) {
    ContactSyncEntry ret = null;
    
    // Same as getContact but keyed by server contact id.
    Uri uri = ContentUris.withAppendedId(ContactSync.CONTENT_URI_SERVER_CONTACT, serverContactId);
    Cursor c = context.getContentResolver().query(uri, null, null, null, null);
    if (c.moveToNext()) {
      ret = getContactFromCursor(c);
    }
    c.close();   
    
    return ret;
  }
  
  private static ContactSyncEntry getContactFromCursor(Cursor c) {
    ContactSyncEntry ret = null;
    if (c != null) {
      ret = new ContactSyncEntry();
      // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is missing;
      // the cursor is read at its current position and not moved.
      ret.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
      ret.setServerContactId(c.getInt(c.getColumnIndexOrThrow("server_contact_id")));
      ret.setContactId(c.getLong(c.getColumnIndexOrThrow("contact_id")));
      ret.setMsisdns(c.getString(c.getColumnIndexOrThrow("msisdns")));
      ret.setName(c.getString(c.getColumnIndexOrThrow("name")));
      ret.setGroups(c.getString(c.getColumnIndexOrThrow("groups")));
      ret.setAvatar(c.getBlob(c.getColumnIndexOrThrow("avatar")));
      ret.setAvatarMime(c.getInt(c.getColumnIndexOrThrow("avatar_mime")));
      ret.setOperation(c.getInt(c.getColumnIndexOrThrow("operation")));
    }
    return ret;
  }
  
  /**
   * Delete a contact by its server contact id.
   * @param context
   * @param serverContactId
   * @return boolean whether the delete operation was successful.
   */
  public static boolean delete(Context context, int serverContactId) {
    // Removes the row outright, unlike setDeleted, which keeps it in state 2.
    Uri uri = ContentUris.withAppendedId(ContactSync.CONTENT_URI_SERVER_CONTACT, serverContactId);
    int count = context.getContentResolver().delete(uri, null, null);
    return count > 0;
  }
  
  /**
   * Delete a contact by its id.
   * @param context
   * @param id
   * @return boolean whether the delete operation was successful.
   */
  public static boolean deleteById(Context context, long id) {
    // Keyed by the row's _id; getContactsToSync uses this for rows that never got a server id.
    Uri uri = ContentUris.withAppendedId(ContactSync.CONTENT_URI, id);
    int count = context.getContentResolver().delete(uri, null, null);
    return count > 0;
  }
  
  /**
   * Mark a contact as deleted by its server contact id.
   * @param context
   * @param serverContactId
   * @return boolean whether the set deleted operation was successful.
   */
  public static boolean setDeleted(Context context, int serverContactId) {
    // Only the operation column changes; all other stored fields stay as they are.
    Uri uri = ContentUris.withAppendedId(ContactSync.CONTENT_URI_SERVER_CONTACT, serverContactId);
    ContentValues values = new ContentValues();
    // operation 2: delete
    values.put("operation", 2);
    
    int count = context.getContentResolver().update(uri, values, null, null);
    return count > 0;
  }
  
  /**
   * Mark the contact as synced by setting the operation to nothing to do
   * and storing its server contact id.
   * @param context
   * @param contactId id of the sync entry
   * @param serverContactId
   * @return boolean whether the set synced operation was successful.
   */
  public static boolean setContactSynced(Context context, long contactId, int serverContactId) {
    // Addressed by row _id; storing the server id here lets a later vanished contact be marked
    // through setDeleted.
    Uri uri = ContentUris.withAppendedId(ContactSync.CONTENT_URI, contactId);
    ContentValues values = new ContentValues();
    // operation -1: nothing to do
    values.put("operation", -1);
    values.put("server_contact_id", serverContactId);
    
    int count = context.getContentResolver().update(uri, values, null, null);
    return count > 0;
  }
  
  /**
   * Only non-null fields and a server id above 0 are put, so omitted columns take the table's
   * defaults. Returns true when the provider hands back a row URI.
   */
  public static boolean insertEntry(Context context, ContactSyncEntry entry) {
    ContentValues values = new ContentValues();
    values.put("contact_id", entry.getContactId());
    if (entry.getServerContactId() > 0) {
      values.put("server_contact_id", entry.getServerContactId());
    }
    if (entry.getMsisdns() != null) {
      values.put("msisdns", entry.getMsisdns());
    }
    if (entry.getName() != null) {
      values.put("name", entry.getName());
    }
    if (entry.getGroups() != null) {
      values.put("groups", entry.getGroups());
    }
    if (entry.getAvatar() != null) {
      values.put("avatar", entry.getAvatar());
    }
    values.put("avatar_mime", entry.getAvatarMime());
    values.put("operation", entry.getOperation());
    
    Uri res = context.getContentResolver().insert(ContactSync.CONTENT_URI, values);
    return res != null;
  }
  
  /**
   * Unlike insertEntry, absent fields are written as explicit NULL so stale values are cleared,
   * e.g. a contact whose photo was removed gets avatar NULL instead of keeping the old bytes.
   */
  public static boolean updateEntry(Context context, ContactSyncEntry entry) {
    ContentValues values = new ContentValues();
    values.put("contact_id", entry.getContactId());
    if (entry.getServerContactId() > 0) {
      values.put("server_contact_id", entry.getServerContactId());
    }
    else {
      values.putNull("server_contact_id");      
    }
    if (entry.getMsisdns() != null) {
      values.put("msisdns", entry.getMsisdns());
    }
    else {
      values.putNull("msisdns");
    }
    if (entry.getName() != null) {
      values.put("name", entry.getName());
    }
    else {
      values.putNull("name");
    }
    if (entry.getGroups() != null) {
      values.put("groups", entry.getGroups());
    }
    else {
      values.putNull("groups");
    }
    if (entry.getAvatar() != null) {
      values.put("avatar", entry.getAvatar());
    }
    else {
      values.putNull("avatar");
    }
    values.put("avatar_mime", entry.getAvatarMime());
    values.put("operation", entry.getOperation());
    
    // The caller must have set the entry's id from the stored row.
    Uri uri = ContentUris.withAppendedId(ContactSync.CONTENT_URI, entry.getId());
    int count = context.getContentResolver().update(uri, values, null, null);
    return count > 0;
  }
  
  /**
   * Any exception while reading contact data or the photo is logged and yields null, which
   * getContactsToSync skips.
   */
  private static ContactSyncEntry createSyncEntry(ContactApi ca, 
                                                  PhoneContact contact, 
                                                  boolean loadAvatars) {
    ContactSyncEntry entry = new ContactSyncEntry();
    try {
      entry.setContactId(contact.getId());
      if (contact.getMsisdns() != null) {
        entry.setMsisdns(contact.getMsisdns());
      }
      entry.setName(contact.getName());
      // An empty group list leaves groups unset, the same as no list at all.
      if (contact.getGroups() != null && contact.getGroups().size() > 0) {
        entry.setGroups(contact.getGroups().toArray(new String[0]));
      }
      entry.setOperation(-1);
      
      if (loadAvatars) {
        // The photo stream is copied in 4096-byte chunks; when there is no stream,
        // getRestrictedAvatar supplies the bytes instead.
        InputStream stream = ca.openPhotoInputStream(contact.getId());
        
        byte[] avatar;
        if (stream != null) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buf = new byte[4096];
          int len;
          while ((len = stream.read(buf)) > 0) bos.write(buf, 0, len);
          stream.close();
          avatar = bos.toByteArray();
        }
        else {
          avatar = ca.getRestrictedAvatar(contact.getId());
        }
        
        if (avatar != null) {
          // avatar mime: 0 = jpeg, 1 = png
          int avatarMime;
          // Large avatars are decoded, scaled with filtering and re-encoded as JPEG at quality 80,
          // so a 20000-byte PNG becomes a small JPEG with mime 0. Both sides are fixed at 96, so
          // non-square images are stretched. If decodeByteArray cannot decode the bytes, it
          // returns null and the scaling throws, so the entry fails.
          if (avatar.length > 8192) {
            Bitmap b = Bitmap.createScaledBitmap(
                BitmapFactory.decodeByteArray(avatar, 0, avatar.length),
                AVATAR_SIZE,
                AVATAR_SIZE,
                true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            avatar = bos.toByteArray();
            avatarMime = 0;
          }
          else {
            // Avatars of at most 8192 bytes keep their bytes when detected as JPEG or PNG. Any
            // other format, e.g. a 3000-byte GIF, is decoded and re-encoded as PNG, which ignores
            // the quality argument because PNG is lossless.
            String contentType = ImageUtil.guessImageType(avatar);
            if ("image/jpeg".equals(contentType)) {
              avatarMime = 0;
            }
            else if ("image/png".equals(contentType)) {
              avatarMime = 1;
            }
            else {
              Bitmap b = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              b.compress(Bitmap.CompressFormat.PNG, 0, bos);
              avatar = bos.toByteArray();
              avatarMime = 1;
            }
          }
          
          if (avatarMime != -1) {
            entry.setAvatar(avatar);
            entry.setAvatarMime(avatarMime);
          }
        }
      }
    }
    catch (Exception e) {
      App.error("failed to create sync entry", e);
      entry = null;
    }
    return entry;
  }
  
  /**
   * Compares contact id, numbers, name, groups and avatar bytes. Row id, server id, operation and
   * avatar mime are ignored, so a change in those alone causes no update. Two nulls count as
   * equal.
   */
  private static boolean equals(ContactSyncEntry entry1, ContactSyncEntry entry2) {
    if (entry1 != null && entry2 != null) {
      return (entry1.getContactId() == entry2.getContactId()  &&
              TextUtils.equals(entry1.getMsisdns(), entry2.getMsisdns()) &&
              TextUtils.equals(entry1.getName(), entry2.getName()) &&
              TextUtils.equals(entry1.getGroups(), entry2.getGroups()) &&
              Arrays.equals(entry1.getAvatar(), entry2.getAvatar()));
    }
    else if (entry1 == null && entry2 == null) {
      return true;
    }
    return false;
  }
  
  public static void clearSyncTable(Context context) {
    // No selection is given, so every row is removed, including rows still in state 2.
    context.getContentResolver().delete(ContactSync.CONTENT_URI, null, null);
  }
  
  private static boolean existsContact(List<PhoneContact> contacts, long contactId) {
    for (PhoneContact contact : contacts) {
      if (contact.getId() == contactId) return true;
    }
    return false;
  }
}
