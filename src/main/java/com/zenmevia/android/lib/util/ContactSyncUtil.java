/*
 * Keeps a content-provider table of sync rows in step with the phone's contacts and reports which
 * rows still need sending to the server. getContactsToSync is the entry point. It reads the phone
 * contacts and every stored row, marks or removes rows whose contact has vanished, and turns each
 * phone contact into an entry with createSyncEntry. It then inserts or updates that contact's row
 * when it differs, and finally returns getPendingContacts. Each row carries an operation code: 1
 * for a new row, 0 for a changed row the server already knows, 2 for a row marked deleted, and -1
 * once setContactSynced stores the server id. Rows are reached by row id, phone contact id or
 * server contact id through separate provider URIs.
 */
package com.zenmevia.android.lib.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmevia.android.lib.contact.ContactApi;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.contact.ContactSyncEntry;
import com.zenmevia.android.lib.contact.PhoneContact;
import com.zenmevia.android.lib.provider.ContactSyncProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class ContactSyncUtil {

	private static Logger logger = Logger.getLogger(ContactSyncUtil.class);

	/**
	 * Deletes every row the provider's content URI matches, since no selection is passed.
	 */
	public static void clearSyncTable(Context context) {

		context.getContentResolver().delete(
				ContactSyncProvider.ContactSync.getContentUri(), null, null);

	}

	/**
	 * Builds an unsaved entry from a phone contact, with no row id or server id and operation -1;
	 * the caller sets the operation before saving. Any exception while reading the contact is
	 * logged and turns into null, which getContactsToSync skips.
	 */
	private static ContactSyncEntry createSyncEntry(ContactApi contactApi,
			PhoneContact phoneContact, boolean sendAvatars) {

		ContactSyncEntry syncEntry = new ContactSyncEntry();
		try {
			syncEntry.setContactId(phoneContact.getId());

			if (phoneContact.getMsisdns() != null) {
				syncEntry.setMsisdns(phoneContact.getMsisdns());
			}

			if (phoneContact.getMsisdnsTypeName() != null) {
				syncEntry.setMsisdnsType(phoneContact.getMsisdnsTypeName());
			}

			syncEntry.setName(phoneContact.getName());

			List<String> groups = phoneContact.getGroups();
			// An empty group list leaves groups unset, just like a null one.
			if (groups != null && phoneContact.getGroups().size() > 0) {
				syncEntry.setGroups(phoneContact.getGroups().toArray(
						new String[0]));
			}

			// With avatars off the avatar id is forced to 0, so a stored row with a nonzero avatar
			// id compares unequal in equals and is rewritten with 0.
			syncEntry.setAvatarId(sendAvatars ? phoneContact.getAvatarId() : 0);

			syncEntry.setOperation(-1);

			return syncEntry;

		} catch (Exception e) {

			logger.error("failed to create sync entry", e);

		}

		return null;

	}

	/**
	 * Deletes by server contact id rather than row id; true means at least one row was removed.
	 */
	public static boolean delete(Context context, int serverContactId) {
		Uri uri = ContentUris.withAppendedId(
				ContactSyncProvider.ContactSync.getServerContactUri(),
				serverContactId);

		int count = context.getContentResolver().delete(uri, null, null);

		return count > 0;
	}

	/**
	 * Deletes by the table's own _id, used for rows the server never received.
	 */
	public static boolean deleteById(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(
				ContactSyncProvider.ContactSync.getContentUri(), id);

		int count = context.getContentResolver().delete(uri, null, null);

		return count > 0;

	}

	/**
	 * Compares only what a phone contact supplies: contact id, numbers, number types, name, groups
	 * and avatar id. Row id, server id and operation are ignored, so an unchanged contact leaves
	 * its row, pending or not, untouched. Two nulls are equal; one null is not.
	 */
	private static boolean equals(ContactSyncEntry entry1,
			ContactSyncEntry entry2) {

		if (entry1 != null && entry2 != null) {

			if (entry1.getContactId() == entry2.getContactId()
					&& TextUtils.equals(entry1.getMsisdns(), entry2.getMsisdns())
					&& TextUtils.equals(entry1.getMsisdnsType(),
							entry2.getMsisdnsType())
					&& TextUtils.equals(entry1.getName(), entry2.getName())
					&& TextUtils.equals(entry1.getGroups(), entry2.getGroups())
					&& entry1.getAvatarId() == entry2.getAvatarId()) {
				return true;
			}

		} else if (entry1 == null && entry2 == null) {
			return true;
		}

		return false;

	}

	/**
	 * Linear scan, so the stale-row pass in getContactsToSync costs rows times contacts
	 * comparisons.
	 */
	private static boolean existsContact(List<PhoneContact> phoneContacts,
			long contactId) {

		for (PhoneContact phoneContact : phoneContacts) {

			if (phoneContact.getId() == contactId) {
				return true;
			}

		}

		return false;

	}

	/**
	 * Reads every row in the table, whatever its operation, in the order the provider returns.
	 */
	public static List<ContactSyncEntry> getAllContacts(Context context) {

		List<ContactSyncEntry> contacts = new ArrayList<ContactSyncEntry>();

		Cursor cursor = context.getContentResolver().query(
				ContactSyncProvider.ContactSync.getContentUri(), null, null,
				null, null);

		while (cursor.moveToNext()) {

			contacts.add(getContactFromCursor(cursor));

		}

		cursor.close();

		return contacts;

	}

	/**
	 * Looks up by phone contact id, not row id; only the first matching row is used, and no match
	 * gives null.
	 */
	public static ContactSyncEntry getContact(Context context, long contactId) {

		Uri contactUri = ContentUris.withAppendedId(
				ContactSyncProvider.ContactSync.getContactUri(), contactId);

		Cursor cursor = context.getContentResolver().query(contactUri, null,
				null, null, null);

		ContactSyncEntry contactSyncEntry = null;

		if (cursor.moveToNext()) {
			contactSyncEntry = getContactFromCursor(cursor);
		}

		cursor.close();

		return contactSyncEntry;

	}

	/**
	 * Maps the cursor's current row to an entry by column name; getColumnIndexOrThrow throws
	 * IllegalArgumentException if a column is missing. A null cursor gives null.
	 */
	private static ContactSyncEntry getContactFromCursor(Cursor cursor) {

		ContactSyncEntry contactSyncEntry = null;

		if (cursor != null) {

			contactSyncEntry = new ContactSyncEntry();
			contactSyncEntry
					.setId(cursor
							.getLong(cursor
									.getColumnIndexOrThrow("_id")));

			contactSyncEntry
					.setServerContactId(cursor
							.getInt(cursor
									.getColumnIndexOrThrow("server_contact_id")));

			contactSyncEntry
					.setContactId(cursor
							.getLong(cursor
									.getColumnIndexOrThrow("contact_id")));

			contactSyncEntry
					.setMsisdns(cursor
							.getString(cursor
									.getColumnIndexOrThrow("msisdns")));

			contactSyncEntry
					.setMsisdnsType(cursor
							.getString(cursor
									.getColumnIndexOrThrow("msisdns_type")));

			contactSyncEntry
					.setName(cursor
							.getString(cursor
									.getColumnIndexOrThrow("name")));

			contactSyncEntry
					.setGroups(cursor
							.getString(cursor
									.getColumnIndexOrThrow("groups")));

			contactSyncEntry
					.setAvatarId(cursor
							.getInt(cursor
									.getColumnIndexOrThrow("avatar_id")));

			contactSyncEntry
					.setOperation(cursor
							.getInt(cursor
									.getColumnIndexOrThrow("operation")));

		}

		return contactSyncEntry;

	}

	/**
	 * Synchronized on the class, so two calls of this method never interleave their reads and
	 * writes; the other methods here take no lock.
	 */
	public static synchronized List<ContactSyncEntry> getContactsToSync(
			Context context, boolean sendAvatars) {

		ContactApi contactApi = ContactApi.getInstance(context);

		List<PhoneContact> phoneContacts = ContactManager
				.getPhoneContacts(context);

		List<ContactSyncEntry> allContacts = getAllContacts(context);

		// First pass: a row whose phone contact is gone is marked deleted (operation 2) if it has
		// a server id, so the deletion can still be sent; a row the server never got is removed
		// outright.
		for (ContactSyncEntry syncEntry : allContacts) {
			if (!existsContact(phoneContacts, syncEntry.getContactId())) {
				if (syncEntry.getServerContactId() > 0) {
					setDeleted(context, syncEntry.getServerContactId());
				} else {
					deleteById(context, syncEntry.getId());
				}
			}
		}

		// Second pass: each phone contact is converted and compared with its stored row, found by
		// phone contact id.
		for (PhoneContact phoneContact : phoneContacts) {

			if (logger.isDebugEnabled()) {
				logger.debug("contact id: "
						+ phoneContact.getId()
						+ ", "
						+ phoneContact.getName()
						+ ", "
						+ Arrays.asList(phoneContact.getMsisdns())
						+ ", "
						+ phoneContact.getGroups()
						+ ", "
						+ Arrays.asList(phoneContact.getMsisdnsTypeName()));
			}

			ContactSyncEntry syncEntry = createSyncEntry(contactApi,
					phoneContact, sendAvatars);

			if (syncEntry == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("created sync entry is null");
				}
				// A contact that fails to convert is skipped; the contacts after it are still
				// checked this round.
				continue;
			}

			ContactSyncEntry existingSyncEntry = getContact(context,
					phoneContact.getId());

			// A contact with no row yet becomes an insert (operation 1).
			if (existingSyncEntry == null) {

				syncEntry
						.setOperation(1);

				insertEntry(context, syncEntry);

			} else if (!equals(syncEntry, existingSyncEntry)) {

				// Reuses the existing row id so updateEntry rewrites that row instead of adding
				// one.
				syncEntry.setId(existingSyncEntry.getId());

				// A row still waiting as an insert stays an insert; the server id is not copied
				// over in this case.
				if (existingSyncEntry.getOperation() == 1) {

					syncEntry
							.setOperation(1);

				} else {

					// Otherwise the server id is carried over and the row becomes an update
					// (operation 0).
					syncEntry.setServerContactId(existingSyncEntry
							.getServerContactId());

					syncEntry
							.setOperation(0);

				}

				updateEntry(context, syncEntry);

			}

		}

		// Re-reads from the provider rather than returning the entries built above, so rows
		// changed in both passes and rows left from earlier runs are all seen through the pending
		// URI.
		return getPendingContacts(context);

	}

	public static List<ContactSyncEntry> getPendingContacts(Context context) {

		List<ContactSyncEntry> pendingContacts = new ArrayList<ContactSyncEntry>();

		Cursor cursor = context.getContentResolver().query(
				ContactSyncProvider.ContactSync.getPendingUri(), null, null,
				null, null);

		while (cursor.moveToNext()) {

			pendingContacts.add(getContactFromCursor(cursor));

		}

		cursor.close();

		return pendingContacts;

	}

	/**
	 * Null text fields and a server id of 0 or less are left out of the values, so the provider
	 * decides those columns; contact id, avatar id and operation are always written.
	 */
	public static boolean insertEntry(Context context, ContactSyncEntry entry) {

		ContentValues values = new ContentValues();
		values.put("contact_id",
				entry.getContactId());

		if (entry.getServerContactId() > 0) {
			values.put("server_contact_id",
					entry.getServerContactId());
		}

		if (entry.getMsisdns() != null) {
			values.put("msisdns",
					entry.getMsisdns());
		}

		if (entry.getMsisdnsType() != null) {
			values.put("msisdns_type",
					entry.getMsisdnsType());
		}

		if (entry.getName() != null) {
			values.put("name", entry.getName());
		}

		if (entry.getGroups() != null) {
			values.put("groups",
					entry.getGroups());
		}

		values.put("avatar_id",
				entry.getAvatarId());

		values.put("operation",
				entry.getOperation());

		Uri uri = context.getContentResolver().insert(
				ContactSyncProvider.ContactSync.getContentUri(), values);

		return uri != null;

	}

	/**
	 * Marks a row as sent: operation -1 plus the id the server assigned, so a later change to the
	 * contact is written as an update (0).
	 */
	public static boolean setContactSynced(Context context, long id,
			int serverContactId) {

		Uri uri = ContentUris.withAppendedId(
				ContactSyncProvider.ContactSync.getContentUri(), id);

		ContentValues values = new ContentValues();

		values.put("operation",
				-1);

		values.put("server_contact_id",
				serverContactId);

		int updatedCount = context.getContentResolver().update(uri, values,
				null, null);

		return updatedCount > 0;

	}

	/**
	 * Matches by server contact id and keeps the row with operation 2 instead of removing it.
	 */
	public static boolean setDeleted(Context context, int serverContactId) {

		Uri uri = ContentUris.withAppendedId(
				ContactSyncProvider.ContactSync.getServerContactUri(),
				serverContactId);

		ContentValues values = new ContentValues();

		values.put("operation",
				2);

		int updatedCount = context.getContentResolver().update(uri, values,
				null, null);

		return updatedCount > 0;

	}

	/**
	 * Unlike insertEntry, absent fields are written as null, so a cleared name, number list or
	 * group list, or a server id of 0 or less, replaces the old value. The row is chosen by
	 * entry.getId(), which the caller must set first.
	 */
	public static boolean updateEntry(Context context, ContactSyncEntry entry) {

		ContentValues values = new ContentValues();
		values.put("contact_id",
				entry.getContactId());

		if (entry.getServerContactId() > 0) {

			values.put("server_contact_id",
					entry.getServerContactId());

		} else {

			values.putNull("server_contact_id");

		}

		if (entry.getMsisdns() != null) {

			values.put("msisdns",
					entry.getMsisdns());

		} else {

			values.putNull("msisdns");

		}

		if (entry.getMsisdnsType() != null) {

			values.put("msisdns_type",
					entry.getMsisdnsType());

		} else {

			values.putNull("msisdns_type");

		}

		if (entry.getName() != null) {

			values.put("name", entry.getName());

		} else {

			values.putNull("name");

		}

		if (entry.getGroups() != null) {

			values.put("groups",
					entry.getGroups());

		} else {

			values.putNull("groups");

		}

		values.put("avatar_id",
				entry.getAvatarId());

		values.put("operation",
				entry.getOperation());

		Uri uri = ContentUris.withAppendedId(
				ContactSyncProvider.ContactSync.getContentUri(), entry.getId());

		int updatedCount = context.getContentResolver().update(uri, values,
				null, null);

		return updatedCount > 0;

	}

}
