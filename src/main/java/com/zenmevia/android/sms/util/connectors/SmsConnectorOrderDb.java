/*
 * Stores connector order records in the sms_connector_order SQLite table, reached through
 * DatabaseHelper. It also defines the fixed connectors that have no server record. load reads
 * every row through fromCursor. save inserts or updates depending on whether the record already
 * has an id, and delete removes a row by id. The StaticConnector values supply the package names,
 * carrier ids and colors that SmsConnectorOrder and SmsConnectorOrderData use to spot these
 * connectors.
 */
package com.zenmevia.android.sms.util.connectors;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class SmsConnectorOrderDb {

	/**
	 * packageName is matched against stored package_name values, carrierId replaces the server
	 * connector id in getCarrierId, and colors[0] is the main color.
	 */
	public enum StaticConnector {
		FRIENDS("friends", "friends", 2, new int[] { -10952646, -11485130, -12017614 }),
		MYSMS("com.zenmevia.android.sms.connector", "mysms", 1, new int[] { -7745304, -9453859, -11358766, -13000246, -14378298, -14903100 }),
		MOBILE_CARRIER("mobile_carrier", "mobile_carrier", 0, new int[] { -7894902, -11317168, -12237499 });

		public final String packageName;
		public final String subConnectorId;
		public final int carrierId;
		public final int[] colors;

		StaticConnector(String packageName, String subConnectorId, int carrierId, int[] colors) {
			this.packageName = packageName;
			this.subConnectorId = subConnectorId;
			this.carrierId = carrierId;
			this.colors = colors;
		}

		/**
		 * True for 0, 1 or 2, the carrier ids of the three entries; for example, 1 matches MYSMS.
		 */
		public static boolean isStaticConnector(int carrierId) {
			for (StaticConnector s : StaticConnector.values()) {
				if (carrierId == s.carrierId) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Column names for the table; _ID comes from BaseColumns.
	 */
	private class Columns implements BaseColumns {

		protected static final String PACKAGE_NAME = "package_name";
		protected static final String SUBCONNECTOR_ID = "subconnector_id";
		protected static final String SORT_ORDER_NATIONAL = "sort_order_national";
		protected static final String SORT_ORDER_INTERNATIONAL = "sort_order_international";
		protected static final String NAME = "name";
		protected static final String SUPPORTS_BALANCE = "supports_balance";
	}

	private static final String TABLE_NAME = "sms_connector_order";

	public static List<SmsConnectorOrder> load() {
		List<SmsConnectorOrder> ret = new ArrayList<SmsConnectorOrder>();
		SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
		// Reads all columns with no filter or ordering; callers sort the result through
		// SmsConnectorOrderData.
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		while (c.moveToNext()) {
			ret.add(fromCursor(c));
		}
		c.close();
		return ret;
	}

	public static boolean delete(SmsConnectorOrder data) {
		// The package name and sub-connector id are required here even though the delete matches
		// on the id alone.
		if (data == null || data.getPackageName() == null || data.getSubConnectorId() == null) {
			return false;
		}

		boolean success;
		SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
		// An unsaved record still has id -1, which matches no row, so the count is 0 and the
		// result is false.
		int cnt = db.delete(TABLE_NAME, Columns._ID + "=?", new String[] { String.valueOf(data.getId()) });
		if (cnt > 0) {
			success = true;
		}
		else {
			success = false;
		}

		return success;
	}

	public static boolean save(SmsConnectorOrder data) {
		// Incomplete records are rejected before the database is opened.
		if (data == null || data.getPackageName() == null || data.getSubConnectorId() == null) {
			return false;
		}

		SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(Columns.PACKAGE_NAME, data.getPackageName());
		values.put(Columns.SUBCONNECTOR_ID, data.getSubConnectorId());
		values.put(Columns.SORT_ORDER_NATIONAL, data.getSortOrderNational());
		values.put(Columns.SORT_ORDER_INTERNATIONAL, data.getSortOrderInternational());
		values.put(Columns.SUPPORTS_BALANCE, data.supportsBalance() ? 1 : 0);

		// A null or empty name is left out, so an insert leaves the column at its default and an
		// update keeps the stored name.
		if (data.getName() != null && data.getName().length() > 0) {
			values.put(Columns.NAME, data.getName());
		}

		// If no row has this id any more, the update count is 0 and false is returned; no insert
		// is tried.
		if (data.getId() >= 0) {
			int cnt = db.update(TABLE_NAME, values, Columns._ID + "=?", new String[] { String.valueOf(data.getId()) });
			if (cnt > 0) {
				return true;
			}
		}
		else {
			// insert returns -1 on failure, so the id stays -1 and a later save tries to insert
			// again.
			long id = db.insert(TABLE_NAME, null, values);
			if (id > 0) {
				data.setId(id);

				return true;
			}
		}

		return false;
	}

	private static SmsConnectorOrder fromCursor(Cursor c) {
		SmsConnectorOrder ret = null;
		if (c != null) {
			ret = new SmsConnectorOrder();
			String pack = c.getString(c.getColumnIndex(Columns.PACKAGE_NAME));
			ret.setId(c.getLong(c.getColumnIndex(Columns._ID)));
			ret.setPackageName(pack);
			ret.setSubConnectorId(c.getString(c.getColumnIndex(Columns.SUBCONNECTOR_ID)));
			ret.setSortOrderNational(c.getInt(c.getColumnIndex(Columns.SORT_ORDER_NATIONAL)));
			ret.setSortOrderInternational(c.getInt(c.getColumnIndex(Columns.SORT_ORDER_INTERNATIONAL)));
			ret.setName(c.getString(c.getColumnIndex(Columns.NAME)));
			ret.setSupportsBalance(c.getInt(c.getColumnIndex(Columns.SUPPORTS_BALANCE)) == 1);
			// updated comes from the package name, not from a stored column.
			ret.setUpdated(StaticConnector.MOBILE_CARRIER.packageName.equals(pack) || StaticConnector.FRIENDS.packageName.equals(pack));
		}
		return ret;
	}
}
