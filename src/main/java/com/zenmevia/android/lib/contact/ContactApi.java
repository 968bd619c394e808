package com.zenmevia.android.lib.contact;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.util.SparseArray;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.ContentResolverUtil;
import com.zenmevia.android.lib.util.PermissionUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ContactApi {

	private static Logger logger = Logger.getLogger(ContactApi.class);

	private static ContactApi instance;

	static final String[] GROUPS_PROJECTION = new String[] {
			ContactsContract.Groups._ID,
			ContactsContract.Groups.TITLE,
			ContactsContract.Groups.SUMMARY_COUNT
	};

	static final String[] PHONES_PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.Contacts.STARRED,
			Contacts.PHOTO_FILE_ID,
			Contacts.PHOTO_ID
	};

	// types of phone
	private SparseArray<String> typeNames = new SparseArray<String>();

	protected ContentResolver contentResolver;

	/**
	 * Get singleton instance of contact API.
	 * 
	 * @param context Application context
	 * @return Singleton instance of {@link ContactApi}
	 */
	public static ContactApi getInstance(Context context) {
		// The singleton is created lazily without synchronization and keeps the content resolver
		// of the first context passed in.
		if (instance == null) {
			instance = new ContactApi();
			instance.contentResolver = context.getContentResolver();
		}
		return instance;
	}

	/**
	 * Get name of phone / type which is displayed to the user
	 * 
	 * @param type key of the type
	 * @return name of the type suitable for display
	 */
	private String getTypeName(int type) {
		String typeName;

		// check if type is in cache
		if (typeNames.indexOfKey(type) >= 0) {
			return typeNames.get(type);
		}

		// get type label from Android
		CharSequence res = Phone.getTypeLabel(App.getContext().getResources(), type, null);
		if (res != null) {
			typeName = res.toString();

			// add to cache
			typeNames.put(type, typeName);
		}
		else {
			typeName = null;
		}

		return typeName;
	}

	/**
	 * Retrieve contact info for the given phone number.
	 * 
	 * @param number Phone number
	 * @return Contact info or <code>null</code> in case no info was found
	 */
	public Contact getContactFromNumber(String number) {

		// check permissions
		if (!PermissionUtil.checkPermissions(App.getContext(), Manifest.permission.READ_CONTACTS)) {
			return null;
		}

		// Null or empty numbers return null before any query, because an empty filter URI gives no
		// meaningful lookup.
		if (number == null || number.length() == 0) {
			return null;
		}

		Contact contact;

		boolean hasPhoto = true;
		Cursor cursor = null;

		// The first query asks for PHOTO_FILE_ID; if the provider rejects it with
		// IllegalArgumentException, the loop retries once with PHOTO_ID in that slot, and a second
		// failure leaves cursor null.
		while (cursor == null) {
			try {
				cursor = ContentResolverUtil.query(getContentResolver(), Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] {
						PhoneLookup._ID,
						PhoneLookup.DISPLAY_NAME,
						PhoneLookup.NUMBER,
						PhoneLookup.TYPE,
						PhoneLookup.STARRED,
						hasPhoto ? ContactsContract.PhoneLookup.PHOTO_FILE_ID : ContactsContract.PhoneLookup.PHOTO_ID,
						PhoneLookup.PHOTO_ID
				}, null, null, null);
				break;
			}
			catch (IllegalArgumentException e) {
				if (hasPhoto) {
					hasPhoto = false;
				}
				else {
					break;
				}
			}
		}

		if (cursor != null) {
			try {
				// The lookup filter can return loose matches, so only a row whose normalized
				// number equals the normalized input is accepted; the first such row wins.
				while (cursor.moveToNext()) {
					String phoneNumber = cursor.getString(2);

					if (logger.isTraceEnabled()) {
						logger.trace("Id: " + cursor.getLong(0) + ", Name: " + cursor.getString(1) + ", Number: " + number + ", Type: " + cursor.getInt(3) + ", Photo File Id: " + cursor.getString(5) + ", Photo Id: " + cursor.getInt(6));
					}

					// check number
					if (phoneNumber != null && I18n.normalizeMsisdn(number).equals(I18n.normalizeMsisdn(phoneNumber))) {

						// create new contact from contacts provider data
						contact = new Contact();
						contact.setId(cursor.getLong(0));
						contact.setName(cursor.getString(1));
						contact.setNumber(phoneNumber);
						contact.setStarred(cursor.getInt(4) > 0);
						// Column 5 is the photo file id when supported, otherwise the photo id; a
						// value of 0 falls back to column 6, the photo id.
						contact.setAvatarId(cursor.getInt(5));
						if (contact.getAvatarId() == 0) {
							contact.setAvatarId(cursor.getInt(6));
						}

						// retrieve type information
						int type = cursor.getInt(3);
						contact.setTypeId(type);
						contact.setTypeName(getTypeName(type));

						return contact;
					}
				}
			}
			finally {
				// The cursor is closed on both the early return and the no-match path.
				cursor.close();
			}
		}

		return null;
	}

	public ContentResolver getContentResolver() {
		return contentResolver;
	}

	/**
	 * Returns all group IDs that are associated with a contact, or <code>null</code>, if the contact doesn't exist.
	 */
	public ArrayList<Long> getGroupsOfContact(long contactId) {

		// check permissions
		if (!PermissionUtil.checkPermissions(App.getContext(), Manifest.permission.READ_CONTACTS)) {
			// Without the permission an empty list is returned, while a null cursor returns null,
			// so callers must handle both.
			return new ArrayList<Long>();
		}

		Cursor groupCursor = ContentResolverUtil.query(getContentResolver(), Data.CONTENT_URI, new String[] {
				GroupMembership.GROUP_ROW_ID
		}, GroupMembership.CONTACT_ID + "=" + contactId + " AND " + GroupMembership.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'", null, null);

		if (groupCursor == null) {
			return null;
		}
		ArrayList<Long> truegroups = new ArrayList<Long>();

		// A row that fails to read is logged and skipped; the remaining rows are still collected.
		while (groupCursor.moveToNext()) {
			try {
				truegroups.add(groupCursor.getLong(0));
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		groupCursor.close();

		return truegroups;
	}

	public ArrayList<ContactGroup> getContactGroups() {

		// check permissions
		if (!PermissionUtil.checkPermissions(App.getContext(), Manifest.permission.READ_CONTACTS)) {
			return new ArrayList<ContactGroup>();
		}

		// retry without the phone filter if the provider rejects it
		Cursor groupCursor;
		try {
			// The summ_phones filter limits groups to those with phone numbers; if the provider
			// throws, every group is queried instead.
			groupCursor = ContentResolverUtil.query(getContentResolver(), ContactsContract.Groups.CONTENT_SUMMARY_URI, GROUPS_PROJECTION, "summ_phones>0", null, null);
		}
		catch (RuntimeException e) {
			groupCursor = ContentResolverUtil.query(getContentResolver(), ContactsContract.Groups.CONTENT_SUMMARY_URI, GROUPS_PROJECTION, null, null, null);
		}

		if (groupCursor == null) {
			return null;
		}

		ArrayList<ContactGroup> truegroups = new ArrayList<ContactGroup>();

		while (groupCursor.moveToNext()) {
			try {
				ContactGroup groupData = new ContactGroup();
				groupData.setId(groupCursor.getLong(0));
				groupData.setName(groupCursor.getString(1));
				groupData.setMembers(groupCursor.getInt(2));
				truegroups.add(groupData);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		groupCursor.close();

		return truegroups;
	}

	/**
	 * Returns the IDs of all contacts that are members of a group.
	 */
	public ArrayList<Long> getContactGroupMembers(long groupId) {

		// check permissions
		if (!PermissionUtil.checkPermissions(App.getContext(), Manifest.permission.READ_CONTACTS)) {
			return new ArrayList<Long>();
		}

		ArrayList<Long> truemembers = new ArrayList<Long>();

		Cursor memberCursor = ContentResolverUtil.query(getContentResolver(), ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID
		}, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId + " AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'", null, null);

		// Unlike the other queries, a null cursor here is not checked.
		while (memberCursor.moveToNext()) {
			try {
				truemembers.add(memberCursor.getLong(0));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		memberCursor.close();

		return truemembers;
	}

	/**
	 * Return the URI used to access contacts.
	 */
	public Uri getContactUri() {
		return Contacts.CONTENT_URI;
	}

	/**
	 * Get all contacts that have a phone number.
	 * 
	 * @return List phone contacts
	 */
	public ArrayList<Contact> getContactsWithPhone() {

		// check permissions
		if (!PermissionUtil.checkPermissions(App.getContext(), Manifest.permission.READ_CONTACTS)) {
			return new ArrayList<Contact>();
		}

		Contact contact;
		ArrayList<Contact> contacts = new ArrayList<Contact>();

		// retrieve contacts that have a phone number
		String selection = null;
		// Unless all contacts are to be shown, only contacts in visible groups are returned.
		if (!App.getAccountPreferences().displayAllContacts()) {
			selection = Contacts.IN_VISIBLE_GROUP + "=1";
		}

		// Columns are read by index, so their order must match PHONES_PROJECTION: id, name,
		// number, type, starred, photo file id, photo id.
		Cursor phones = ContentResolverUtil.query(getContentResolver(), Phone.CONTENT_URI, PHONES_PROJECTION, selection, null, null);
		if (phones != null) {
			while (phones.moveToNext()) {
				try {
					String number = phones.getString(2);

					if (logger.isTraceEnabled()) {
						logger.trace("Id: " + phones.getLong(0) + ", Name: " + phones.getString(1) + ", Number: " + number + ", Type: " + phones.getInt(3) + ", Photo File Id: " + phones.getInt(5) + ", Photo Id: " + phones.getInt(6));
					}

					// skip if not a valid phone number
					if (number == null || !I18n.isMsisdnAllowed(number)) {
						continue;
					}

					contact = new Contact();
					contact.setId(phones.getLong(0));
					contact.setNumber(number);
					contact.setName(phones.getString(1));
					contact.setStarred(phones.getInt(4) > 0);
					contact.setAvatarId(phones.getInt(5));
					if (contact.getAvatarId() == 0) {
						contact.setAvatarId(phones.getInt(6));
					}

					// retrieve type information
					int type = phones.getInt(3);
					contact.setTypeId(type);
					contact.setTypeName(getTypeName(type));

					contacts.add(contact);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			phones.close();
		}

		return contacts;
	}

	/**
	 * Gets an input stream of the photo of the contact party
	 * 
	 * @param highRes should the request return a high resolution picture
	 * @return input stream of demanded picture or null if the party has none
	 */
	public InputStream openPhotoInputStream(Long participantContactId, boolean highRes) {
		// participantContactId is unboxed here, so a null id throws.
		Uri uri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, participantContactId);
		return Contacts.openContactPhotoInputStream(getContentResolver(), uri, highRes);
	}

	public void registerObserver(ContentObserver observer) {
		// Observing descendants too means a change to any single contact notifies the observer.
		getContentResolver().registerContentObserver(Contacts.CONTENT_LOOKUP_URI, true, observer);
	}

}
