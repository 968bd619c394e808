/*
 * Persists connector order entries in the local sms_connector_order table and defines
 * StaticConnector, the built-in connectors that this package recognises by package name. load
 * reads every row into SmsConnectorOrder objects. save updates the row for a known id, or inserts
 * a new one and writes the new id back. delete removes the row for an entry's id. save and delete
 * refuse entries that lack a package name or a subconnector id, returning false without touching
 * the database.
 */
package com.zenmevia.android.lib.util.connectors;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class SmsConnectorOrderDb {

    /**
     * Each constant carries the package name that other classes compare against, a subconnector
     * id, and the carrier id that SmsConnectorOrderData.getCarrierId reports instead of a server
     * id.
     */
    public enum StaticConnector {
        MOBILE_CARRIER_MMS("mobile_carrier_mms", "mobile_carrier_mms", 3), //
        FRIENDS("friends", "friends", 2), //
        MYSMS("com.zenmevia.android.sms.connector", "mysms", 1), //
        MOBILE_CARRIER("mobile_carrier", "mobile_carrier", 0), //
        MOBILE_CARRIER_2("com.zenmevia.android.sms", "mobile.carrier.2", 4);

        public final String packageName;
        public final String subConnectorId;
        public final int carrierId;

        StaticConnector(final String packageName, final String subConnectorId, final int carrierId) {
            this.packageName = packageName;
            this.subConnectorId = subConnectorId;
            this.carrierId = carrierId;
        }
    }

    public static boolean delete(final SmsConnectorOrder connectorOrder) {
        if (connectorOrder == null || connectorOrder.getPackageName() == null
                || connectorOrder.getSubConnectorId() == null) {
            return false;
        }

        final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

        // Deletes by _id alone and returns true only when at least one row was removed, so an id
        // with no matching row gives false.
        return (db.delete("sms_connector_order", "_id=?",
                new String[] { String.valueOf(connectorOrder.getId()) }) > 0);
    }

    private static SmsConnectorOrder fromCursor(final Cursor cursor) {
        if (cursor != null) {
            SmsConnectorOrder order = new SmsConnectorOrder();

            final String packageName = cursor.getString(cursor.getColumnIndex("package_name"));

            order.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            order.setPackageName(packageName);
            order.setSubConnectorId(cursor.getString(cursor.getColumnIndex("subconnector_id")));
            order.setSortOrderNational(cursor.getInt(cursor.getColumnIndex("sort_order_national")));
            order.setSortOrderInternational(cursor.getInt(cursor
                    .getColumnIndex("sort_order_international")));
            order.setName(cursor.getString(cursor.getColumnIndex("name")));
            order.setSupportsBalance(cursor.getInt(cursor.getColumnIndex("supports_balance")) == 1);

            // Only the mobile carrier and friends entries are flagged as updated when loaded.
            order.setUpdated(StaticConnector.MOBILE_CARRIER.packageName.equals(packageName)
                    || StaticConnector.FRIENDS.packageName.equals(packageName));

            return order;
        } else {
            return null;
        }
    }

    public static List<SmsConnectorOrder> load() {
        List<SmsConnectorOrder> ret = new ArrayList<SmsConnectorOrder>();

        final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        Cursor c = db.query("sms_connector_order", null, null, null, null, null, null);
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    public static boolean save(final SmsConnectorOrder connectorOrder) {
        if (connectorOrder == null || connectorOrder.getPackageName() == null
                || connectorOrder.getSubConnectorId() == null) {
            return false;
        }

        final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("package_name", connectorOrder.getPackageName());
        cv.put("subconnector_id", connectorOrder.getSubConnectorId());
        cv.put("sort_order_national", connectorOrder.getSortOrderNational());
        cv.put("sort_order_international", connectorOrder.getSortOrderInternational());
        cv.put("supports_balance", (connectorOrder.supportsBalance() ? 1 : 0));

        // The name is written only when it is non-empty, so an update with a null or empty name
        // keeps the stored name.
        if (connectorOrder.getName() != null && connectorOrder.getName().length() > 0) {
            cv.put("name", connectorOrder.getName());
        }

        // A non-negative id means the row exists, so a failed update returns false and does not
        // fall back to an insert. A negative id leads to an insert; insert returns -1 on failure,
        // so only a positive row id is stored and reported as success.
        if (connectorOrder.getId() >= 0L) {
            int rows = db.update("sms_connector_order", cv, "_id=?",
                    new String[] { String.valueOf(connectorOrder.getId()) });
            if (rows > 0) {
                return true;
            }
        } else {
            long id = db.insert("sms_connector_order", null, cv);
            if (id > 0) {
                connectorOrder.setId(id);
                return true;
            }
        }
        return false;
    }
}
