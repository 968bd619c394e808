/*
 * Looks up phone contacts through ContactApi and keeps them in a cache keyed by normalized number.
 * It loads avatars on demand and merges in per-number contact counts stored in the
 * ContactUsageProvider table. The number cache is emptied whenever the observer registered in the
 * constructor fires. The usage cache is built lazily by loadContactUsage the first time
 * getContactsWithPhone or markAsContacted needs it, and is then updated in place.
 * getContactsWithPhone and getContact fill the number cache, and getContactGroupMembers only reads
 * it, so group lookups see only contacts fetched earlier.
 */
package com.zenmevia.android.sms.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.provider.ContactUsageProvider;
import com.zenmevia.android.sms.util.Cache;
import com.zenmevia.android.sms.util.EntryListener;
import com.zenmevia.android.sms.util.ImageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactManager {

  /**
   * Pseudo-address of the built-in welcome sender; getContact gives it a fixed name and loadAvatar
   * gives it the app icon instead of a contacts lookup.
   */
  public static final String MYSMS_CONTACT_ADDRESS = "mysms";
  
  private Context context;

  private ContactApi contactApi;

  /**
   * Usage rows keyed by normalized number; null until loadContactUsage first runs, which is why
   * callers check it before use.
   */
  private Cache<String, ContactUsage> contactUsageCache;

  /**
   * Contacts keyed by normalized number, shared by the lookup methods and flushed on any contacts
   * change.
   */
  private Cache<String, Contact> contactNumberCache;

  /**
   * Seconds, not milliseconds: it is subtracted from a Unix-seconds timestamp in loadContactUsage,
   * so 604800 keeps one week of usage rows.
   */
  public int CONTACT_USAGE_CACHE_EXPIRE = 60 * 60 * 24 * 7; // one week

  private ContentObserver contactObserver;

  public ContactManager(Context context) {
    this.context = context;
    this.contactApi = ContactApi.getInstance(context);

    this.contactNumberCache = new Cache<String, Contact>();

    // cache needs to be flushed on contact change
    contactObserver = new ContentObserver(null) {
      // With a null Handler, onChange runs on whichever thread delivers the notification; it only
      // drops cached contacts, so the next lookup queries ContactApi again.
      @Override
      public void onChange(boolean selfChange) {
        contactNumberCache.flush();
      }
    };
    contactApi.registerObserver(contactObserver);
  }

  /**
   * Returns one contact per normalized number from the regular and restricted lists and reports
   * each kept contact to the listener as it is added. The first contact seen for a number wins,
   * and any later contact whose number normalizes to the same string is skipped.
   */
  public ArrayList<Contact> getContactsWithPhone(boolean loadAvatar,
      EntryListener<Contact> listener) {
    ArrayList<String> uniqueMsisdnList = new ArrayList<String>();
    // normalize numbers and remove duplicates
    ArrayList<Contact> uniqueContactList = new ArrayList<Contact>();
    ArrayList<Contact> contacts = contactApi.getContactsWithPhone();

    ArrayList<Contact> restrictedContacts = contactApi
        .getRestrictedContactsWithPhone();
    if (restrictedContacts != null) {
      // Restricted contacts come after the regular ones, so when both share a number the regular
      // entry is kept.
      contacts.addAll(restrictedContacts);
    }
    for (Contact contact : contacts) {
      String normalizedNumber = I18n.normalizeMsisdn(contact.getNumber());
      if (uniqueMsisdnList.contains(normalizedNumber)) {
        continue;
      }

      // A cached contact replaces the freshly queried one, so the shared cached instance is
      // returned and loadAvatar is not called for it even when loadAvatar is true.
      if (contactNumberCache.exists(normalizedNumber)) {
        contact = contactNumberCache.get(normalizedNumber);
      } else {
        if (loadAvatar) {
          loadAvatar(contact);
        }
        contactNumberCache.set(normalizedNumber, contact);
      }

      if (contactUsageCache == null) {
        loadContactUsage();
      }

      // Counts are copied only when the number has a usage row; otherwise the contact keeps
      // whatever counts it already had.
      if (contactUsageCache.exists(normalizedNumber)) {
        ContactUsage cu = contactUsageCache.get(normalizedNumber);
        contact.setTimesContacted(cu.timesContacted);
        contact.setLastTimeContacted(cu.lastTimeContacted);
      }

      uniqueMsisdnList.add(normalizedNumber);
      uniqueContactList.add(contact);

      if (listener != null) {
        listener.onEntry(contact);
      }
    }
    return uniqueContactList;
  }

  /**
   * Resolves a number by trying the cache, then the regular lookup, then the restricted lookup,
   * and finally a placeholder whose name is the number itself. The result is cached under the
   * normalized number, so later calls return the same instance. A null number skips lookup and
   * caching and yields a placeholder with null name and number.
   */
  public Contact getContact(String number, boolean loadAvatar) {
    Contact contact = null;
    String normalizedNumber = null;

    if (number != null) {
      normalizedNumber = I18n.normalizeMsisdn(number);

      // check if already cached
      contact = contactNumberCache.get(normalizedNumber);
      if (contact != null) {
        // Repeating this is cheap, because loadAvatar returns at once after the avatar has been
        // marked loaded.
        if (loadAvatar) {
          loadAvatar(contact);
        }
        return contact;
      }

      contact = contactApi.getContactFromNumber(normalizedNumber);
      if (contact == null) {
        contact = contactApi.getRestrictedContactFromNumber(normalizedNumber);
      }
    }

    // custom handling for mysms contact
    if (MYSMS_CONTACT_ADDRESS.equals(number)) {
      // Overrides any looked-up result for the welcome sender; this runs only on a cache miss, so
      // later calls get the cached instance.
      contact = new Contact();
      contact.setName(App.getContext().getString(
          R.string.welcome_message_sender));
      contact.setNumber(number);
    }

    // contact w/ unknown number
    if (contact != null) {
      if (loadAvatar) {
        loadAvatar(contact);
      }
    } else {
      // Unknown numbers still get a contact, so callers need not handle null; for example, number
      // "12345" yields a contact named "12345".
      contact = new Contact();
      contact.setNumber(number);
      contact.setName(number);
    }

    // cache contact
    if (normalizedNumber != null) {
      contactNumberCache.set(normalizedNumber, contact);
    }

    return contact;
  }

  public Uri getContactUri(Contact contact) {
    return ContentUris.withAppendedId(contactApi.getContactUri(),
        contact.getId());
  }

  public ArrayList<ContactGroup> getContactGroups(
      EntryListener<ContactGroup> listener) {
    ArrayList<ContactGroup> contactGroups = contactApi.getContactGroups();

    if (listener != null) {
      for (ContactGroup contactGroup : contactGroups) {
        listener.onEntry(contactGroup);
      }
    }
    return contactGroups;
  }

  /*
   * returns cached contacts which belong to the group identified by groupid
   */
  public ArrayList<Contact> getContactGroupMembers(long groupid,
      EntryListener<Contact> listener) {
    ArrayList<Contact> contacts = new ArrayList<Contact>();

    ArrayList<Long> members = contactApi.getContactGroupMembers(groupid);

    Cache<String, Contact> cacheClone = contactNumberCache;
    for (Contact c : cacheClone.getValues()) {
      // Matches on contact id; a contact cached under several numbers is added once per number.
      if (members.contains(c.getId())) {
        contacts.add(c);
      }
    }

    return contacts;
  }

  /**
   * Sets the avatar once. The welcome sender with id 0 gets the app icon, and other contacts try
   * the regular photo, then the restricted avatar. The loaded flag is set even when no photo is
   * found, so the same object is not retried.
   */
  public void loadAvatar(Contact contact) {
    if (!contact.isAvatarLoaded()) {
      Bitmap photo = null;
      long contactId = contact.getId();
      // load mysms icon as avatar for welcome message
      if (contactId == 0 && MYSMS_CONTACT_ADDRESS.equals(contact.getNumber())) {
        photo = BitmapFactory.decodeResource(context.getResources(),
            R.drawable.sym_def_app_icon);
      } else {
        photo = getAvatar(contactId);
        if (photo == null) {
          photo = getRestrictedAvatar(contactId);
        }
      }
      contact.setAvatar(photo);
      contact.setAvatarLoaded(true);
    }
  }

  /**
   * Rebuilds the usage cache from the provider after deleting rows older than
   * CONTACT_USAGE_CACHE_EXPIRE. A failure is logged, and the new cache keeps whatever rows were
   * read before it, possibly none.
   */
  public void loadContactUsage() {
    contactUsageCache = new Cache<String, ContactUsage>();

    Cursor cursor = null;
    try {
      // Cutoff in Unix seconds; for example, at 1,000,000,000 the cutoff is 999,395,200, and rows
      // last contacted before it are deleted.
      int deleteOldThreads = (int) (System.currentTimeMillis() / 1000)
          - CONTACT_USAGE_CACHE_EXPIRE;
      contactApi.getContentResolver().delete(
          ContactUsageProvider.ContactUsage.CONTENT_URI,
          "last_time_contacted<" + deleteOldThreads, null);

      // query from database
      cursor = contactApi.getContentResolver().query(
          ContactUsageProvider.ContactUsage.CONTENT_URI, null, null, null, null);
      while (cursor.moveToNext()) {
        ContactUsage contactUsage = new ContactUsage();
        contactUsage.id = cursor.getInt(cursor
            .getColumnIndex("_id"));
        contactUsage.address = cursor.getString(cursor
            .getColumnIndex("address"));
        contactUsage.timesContacted = cursor
            .getInt(cursor
                .getColumnIndex("times_contacted"));
        contactUsage.lastTimeContacted = cursor
            .getInt(cursor
                .getColumnIndex("last_time_contacted"));

        // Keyed by the stored address, which markAsContacted writes in normalized form, so lookups
        // by normalized number match.
        contactUsageCache.set(contactUsage.address, contactUsage);
      }
      cursor.close();
    } catch (Exception e) {
      App.error("couldn't load contact usage", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Adds one to the usage count for the contact's normalized number and stamps the current time in
   * Unix seconds. It updates the existing row when the number is cached, or inserts a new row
   * otherwise. The counts are then copied onto the contact, so a first contact ends with
   * timesContacted 1.
   */
  public void markAsContacted(Contact contact) {
    if (contactUsageCache == null) {
      loadContactUsage();
    }
    String normalizedNumber = I18n.normalizeMsisdn(contact.getNumber());
    ContactUsage contactUsage = contactUsageCache.get(normalizedNumber);
    if (contactUsage != null) {
      // update contact in database
      contactUsage.timesContacted++;
      contactUsage.lastTimeContacted = (int) (System.currentTimeMillis() / 1000);

      ContentValues values = new ContentValues(2);
      values.put("times_contacted",
          contactUsage.timesContacted);
      values.put(
          "last_time_contacted",
          contactUsage.lastTimeContacted);

      contactApi.getContentResolver().update(
          ContentUris.withAppendedId(
              ContactUsageProvider.ContactUsage.CONTENT_URI,
              contactUsage.id), values, null, null);
    } else {
      contactUsage = new ContactUsage();
      contactUsage.address = normalizedNumber;
      contactUsage.timesContacted = 1;
      contactUsage.lastTimeContacted = (int) (System.currentTimeMillis() / 1000);

      // insert contact into database
      ContentValues values = new ContentValues(3);
      values.put("address",
          contactUsage.address);
      values.put("times_contacted",
          contactUsage.timesContacted);
      values.put(
          "last_time_contacted",
          contactUsage.lastTimeContacted);

      Uri uri = contactApi.getContentResolver().insert(
          ContactUsageProvider.ContactUsage.CONTENT_URI, values);
      // The new row id is taken from the last segment of the returned URI and kept, so later calls
      // update that row instead of inserting.
      contactUsage.id = Integer.parseInt(uri.getLastPathSegment());

      contactUsageCache.set(normalizedNumber, contactUsage);
    }
    contact.setTimesContacted(contactUsage.timesContacted);
    contact.setLastTimeContacted(contactUsage.lastTimeContacted);
  }

  /**
   * Returns null for a missing or non-positive id, so placeholder contacts without a real id get
   * no photo.
   */
  private Bitmap getAvatar(Long contactId) {
    Bitmap avatar = null;
    if (contactId == null || contactId <= 0) {
      return avatar;
    }
    InputStream inputStream = contactApi.openPhotoInputStream(contactId);
    if (inputStream != null) {
      avatar = ImageUtil.createAvatar(context, BitmapFactory
          .decodeStream(inputStream));
      // Close errors are ignored because the bitmap has already been decoded.
      try {
        inputStream.close();
      } catch (IOException e) {
      }
    }
    return avatar;
  }

  /**
   * Uses the same id guard as getAvatar; any exception while reading or decoding yields null, and
   * loadAvatar then ends with no avatar.
   */
  private Bitmap getRestrictedAvatar(Long contactId) {
    Bitmap ret = null;
    if (contactId == null || contactId <= 0) {
      return ret;
    }
    try {
      byte[] data = contactApi.getRestrictedAvatar(contactId);
      if (data != null) {
        ret = ImageUtil.createAvatar(context, BitmapFactory.decodeByteArray(
            data, 0, data.length));
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * One usage row: provider row id, normalized address, contact count and last contact time in
   * Unix seconds.
   */
  private class ContactUsage {
    private int id;
    private String address;
    private int timesContacted;
    private int lastTimeContacted;
  }
  
  /**
   * Builds one PhoneContact per contact id from the deduplicated phone list and collects every
   * per-number Contact that shares that id. The name and group names come from the first contact
   * seen for each id. Avatars are not loaded, and group names are matched against the group list
   * fetched once up front.
   */
  public static List<PhoneContact> getPhoneContacts(Context context) {
      final ContactManager cm = App.getContactManager();
      final ContactApi ca = ContactApi.getInstance(context);

      final HashMap<Long, PhoneContact> phoneContacts = new HashMap<Long, PhoneContact>();
      final List<ContactGroup> groups = cm.getContactGroups(null);
      
      cm.getContactsWithPhone(false, new EntryListener<Contact>() {

        @Override
        public void onEntry(Contact contact) {
          // contact already mapped?
          if (phoneContacts.containsKey(contact
              .getId())) {

            List<Contact> contacts = phoneContacts.get(
                contact.getId()).getContacts();
            contacts.add(contact);
          } else {

            // group contacts by id
            List<Contact> contacts = new ArrayList<Contact>();
            contacts.add(contact);

            PhoneContact phoneContact = new PhoneContact();
            phoneContact.setId(contact.getId());
            phoneContact.setContacts(contacts);
            phoneContact.setName(contact.getName());

            // assign group names
            List<Long> groupIds = ca
                .getGroupsOfContact(contact.getId());
            List<String> groupNames = new ArrayList<String>();
            for (ContactGroup g : groups) {
              if (groupIds.contains(g.getId())) {
                groupNames.add(g.getName());
              }
            }
            phoneContact.setGroups(groupNames);

            phoneContacts.put(contact.getId(),
                phoneContact);
          }
        }
      });
      return new ArrayList<PhoneContact>(phoneContacts.values());
  }
}
