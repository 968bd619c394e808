/*
 * Reads and writes SmsConnector rows in the local sms_connectors table through the shared
 * DatabaseHelper. getConnectors loads every row in _id order, mapping each one with fromCursor.
 * save writes one connector keyed by its id, as an update first and as an insert when no row
 * matched. The column names in fromCursor and save must stay in step with the table.
 */
package com.zenmevia.android.lib.util.connectors;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.util.DatabaseHelper;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * Local storage of connectors.
 */
public class SmsConnectorDb {

    /**
     * Maps the row the cursor currently points at, and a null cursor yields null. The popular
     * column is stored as 1 or 0, so any other value reads as false.
     */
    private static SmsConnector fromCursor(final Cursor cursor) {
        if (cursor != null) {
            SmsConnector smsConnector = new SmsConnector();
            smsConnector.setSmsConnectorId(cursor.getInt(cursor.getColumnIndex("_id")));
            smsConnector.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
            smsConnector.setSubConnectorId(cursor.getString(cursor.getColumnIndex("subconnector_id")));
            smsConnector.setName(cursor.getString(cursor.getColumnIndex("name")));
            smsConnector.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            smsConnector.setMaxLength(cursor.getInt(cursor.getColumnIndex("max_length")));
            smsConnector.setMaxRecipients(cursor.getInt(cursor.getColumnIndex("max_recipients")));
            smsConnector.setEncodings(cursor.getInt(cursor.getColumnIndex("encodings")));
            smsConnector.setRecipientRegex(cursor.getString(cursor.getColumnIndex("recipient_regex")));
            smsConnector.setPopular(cursor.getInt(cursor.getColumnIndex("popular")) == 1);
            return smsConnector;
        } else {
            return null;
        }
    }

    public static List<SmsConnector> getConnectors() {
        List<SmsConnector> ret = new ArrayList<SmsConnector>();
        final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getReadableDatabase();

        // Null columns and a null selection fetch every column of every row; the last argument
        // orders by _id so callers get a stable order.
        Cursor c = db.query("sms_connectors", null, null, null, null, null, "_id");
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    public static boolean save(final SmsConnector smsConnector) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("package_name", smsConnector.getPackageName());
        cv.put("name", smsConnector.getName());
        cv.put("subconnector_id", smsConnector.getSubConnectorId());
        cv.put("color", smsConnector.getColor());
        cv.put("max_length", smsConnector.getMaxLength());
        cv.put("max_recipients", smsConnector.getMaxRecipients());
        cv.put("encodings", smsConnector.getEncodings());
        cv.put("recipient_regex", smsConnector.getRecipientRegex());
        cv.put("popular", (smsConnector.getPopular() ? 1 : 0));
        cv.put("_id", smsConnector.getSmsConnectorId());

        // The update by _id comes first so that an existing row is overwritten in place. The _id
        // is also among the values, so the insert that follows when no row matched keeps the
        // connector's own id.
        int rows = db.update("sms_connectors", cv, "_id=?",
                new String[] { String.valueOf(smsConnector.getSmsConnectorId()) });
        return rows != 0 || db.insert("sms_connectors", null, cv) != 0;
    }
}
