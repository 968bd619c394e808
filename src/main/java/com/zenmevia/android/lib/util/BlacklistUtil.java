/*
 * Keeps a table of numbers or wildcard patterns, each with an int type, and answers whether a
 * given number matches one of them. load reads the whole table once into a static map keyed by the
 * stored pattern. insert, update and delete write to the database first, and touch the map only
 * when the write hit a row and the map is already loaded, so an unloaded map stays unloaded. The
 * lookups turn each stored pattern into a regular expression and test the number against it.
 */
package com.zenmevia.android.lib.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.BlacklistItem;
import com.zenmevia.android.lib.i18n.I18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class BlacklistUtil {

	/**
	 * Null until the first load. Keyed by the stored msisdn pattern, so duplicate rows collapse to
	 * the last one read.
	 */
	private static HashMap<String, BlacklistItem> blacklistCache = null;

	/**
	 * @param msisdn
	 */
	public static void delete(final String msisdn) {
		final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
		// Matches the stored pattern text exactly, not as a wildcard; deleteMsisdn handles
		// wildcard removal.
		if (db.delete("blacklist", "msisdn = ?", new String[] { String.valueOf(msisdn) }) > 0) {
			if (blacklistCache != null) {
				blacklistCache.remove(msisdn);
			}
		}
	}

	/**
	 * @param msisdn
	 */
	public static void deleteMsisdn(final String msisdn) {
		// load returns a copy, so delete can remove map entries while this loop runs. Every stored
		// pattern that matches the number is removed, whatever its type.
		Collection<BlacklistItem> blacklistItems = load();

		for (final BlacklistItem blacklistItem : blacklistItems) {
			final String wildcardRegexp = BlacklistUtil.getMsisdnSearchPattern(blacklistItem);
			try {
				if (msisdn.matches(wildcardRegexp)) {
					delete(blacklistItem.getMsisdnSearch());
				}
			} catch (final Exception e) {
				// ignore
			}
		}
	}

	/**
	 * @param blacklistItem
	 * @return
	 */
	private static String getMsisdnSearchPattern(final BlacklistItem blacklistItem) {
		// Maps * to .*, maps ? to . and escapes +, so "+12*" becomes "\+12.*" and matches "+12345"
		// as a whole string. Other regex characters pass through unchanged. A pattern that fails
		// to compile throws inside matches, and the callers skip that item.
		return blacklistItem.getMsisdnSearch().replace("*", ".*").replace("?", ".").replace("+", "\\+");
	}

	/**
	 * @param msisdn
	 * @param type
	 * @return the row id of the blacklisted MSISDN or -1 if it could not be added.
	 */
	public static long insert(final String msisdn, final int type) {
		final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

		final ContentValues values = new ContentValues();
		values.put("msisdn", msisdn);
		values.put("type", type);

		// SQLiteDatabase.insert returns -1 on error, so the map only gains an entry for a row that
		// was written.
		final long id = db.insert("blacklist", null, values);

		if (id > 0) {
			if (blacklistCache != null) {
				blacklistCache.put(msisdn, new BlacklistItem(msisdn, type));
			}
		}

		return id;
	}

	/**
	 * @param msisdn
	 * @return
	 */
	public static boolean isMsisdnBlocked(final String msisdn) {
		// Only items of type 0 count here, while isMsisdnSyncBlocked checks items of every type.
		Collection<BlacklistItem> blacklistItems = load(0);

		for (final BlacklistItem blacklistItem : blacklistItems) {
			final String wildcardRegexp = BlacklistUtil.getMsisdnSearchPattern(blacklistItem);
			try {
				if (msisdn.matches(wildcardRegexp)) {
					return true;
				}
			} catch (final Exception e) {
				// ignore
			}
		}

		return false;
	}

	/**
	 * @param msisdn
	 * @return
	 */
	public static boolean isMsisdnSyncBlocked(final String msisdn) {
		Collection<BlacklistItem> blacklistItems = load();

		for (final BlacklistItem blacklistItem : blacklistItems) {
			final String wildcardRegexp = BlacklistUtil.getMsisdnSearchPattern(blacklistItem);
			try {
				if (msisdn.matches(wildcardRegexp)) {
					return true;
				}
			} catch (final Exception e) {
				// ignore
			}
		}

		return false;
	}

	/**
	 * Reads all blacklist items from the db and buffers them.
	 * 
	 * @return
	 */
	public static Collection<BlacklistItem> load() {
		// Reads the table once. Later calls serve from the map, so table changes made other than
		// through insert, update and delete here are not picked up.
		if (blacklistCache == null) {
			final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
			final Cursor c = db.query("blacklist", null, null, null, null, null, null);

			blacklistCache = new HashMap<>();

			while (c.moveToNext()) {
				BlacklistItem blacklistItem = new BlacklistItem();
				blacklistItem.setMsisdnSearch(c.getString(c.getColumnIndex("msisdn")));
				blacklistItem.setType(c.getInt(c.getColumnIndex("type")));
				blacklistCache.put(blacklistItem.getMsisdnSearch(), blacklistItem);
			}

			c.close();
		}

		// Builds a new list on each call, so callers may iterate it while the map changes.
		return new ArrayList<>(blacklistCache.values());
	}

	/**
	 * @param msisdn
	 */
	public static void showDialogAddMsisdnToBlacklist(final String msisdn, final Context context) {
		final String normalizedMsisdn = I18n.normalizeMsisdn(msisdn);

		// A number already matched by a pattern of any type gets no dialog. The positive button
		// stores type 0 and the negative button stores type 1.
		if (!isMsisdnSyncBlocked(normalizedMsisdn)) {
			AlertUtil.createThemedDialog(context, R.string.blacklist_contacts_dialog_select_type_title, R.string.blacklist_contacts_dialog_select_type_message, false)
					.setPositiveButton(R.string.blacklist_contacts_dialog_select_type_block, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							insert(normalizedMsisdn, 0);
						}
					}).setNegativeButton(R.string.blacklist_contacts_dialog_select_type_sync, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							insert(normalizedMsisdn, 1);
						}
					}).show();
		}
	}

	/**
	 * @param msisdn
	 * @param type
	 */
	public static void update(final String msisdn, final int type) {
		final ContentValues values = new ContentValues();
		values.put("type", type);

		final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
		// An update that hits no row leaves the map untouched, so update never adds an entry that
		// was not there.
		if (db.update("blacklist", values, "msisdn = ?", new String[] { String.valueOf(msisdn) }) > 0) {
			if (blacklistCache != null) {
				blacklistCache.put(msisdn, new BlacklistItem(msisdn, type));
			}
		}
	}

	/**
	 * Returns all buffered blacklist items of the given type.
	 * 
	 * @return
	 */
	public static Collection<BlacklistItem> load(final int type) {
		Collection<BlacklistItem> result = new ArrayList<>();
		Collection<BlacklistItem> blacklistItems = load();

		for (BlacklistItem item : blacklistItems) {
			if (item.getType() == type) {
				result.add(item);
			}
		}

		return result;
	}
}
