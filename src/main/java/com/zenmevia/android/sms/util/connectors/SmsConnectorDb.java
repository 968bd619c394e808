/*
 * Persists SmsConnector records in the sms_connectors table of the shared DatabaseHelper database
 * and reads them all back. save writes every field, with popular stored as 1 or 0, and
 * getConnectors maps each row back through fromCursor in _id order.
 */
package com.zenmevia.android.sms.util.connectors;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.util.DatabaseHelper;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import java.util.ArrayList;
import java.util.List;

public class SmsConnectorDb {
    
    private static final String TABLE_NAME = "sms_connectors";
    
    private static final String CONNECTOR_ID = "_id";
    private static final String PACKAGE_NAME = "package_name";
    private static final String SUBCONNECTOR_ID = "subconnector_id";
    private static final String NAME = "name";
    private static final String COLOR = "color";
    private static final String MAX_LENGTH = "max_length";
    private static final String MAX_RECIPIENTS = "max_recipients";
    private static final String ENCODINGS = "encodings";
    private static final String RECIPIENT_REGEX = "recipient_regex";
    private static final String POPULAR = "popular";    
    
    /**
     * Stores the connector, updating an existing row or inserting a new one.
     */
    public static boolean save(SmsConnector connector) {
        boolean ret = false;
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(PACKAGE_NAME, connector.getPackageName());
        cv.put(NAME, connector.getName());
        cv.put(SUBCONNECTOR_ID, connector.getSubConnectorId());
        cv.put(SmsConnectorDb.COLOR, connector.getColor());
        cv.put(SmsConnectorDb.MAX_LENGTH, connector.getMaxLength());
        cv.put(SmsConnectorDb.MAX_RECIPIENTS, connector.getMaxRecipients());
        cv.put(SmsConnectorDb.ENCODINGS, connector.getEncodings());
        cv.put(SmsConnectorDb.RECIPIENT_REGEX, connector.getRecipientRegex());
        cv.put(SmsConnectorDb.POPULAR, connector.getPopular() ? 1 : 0);
        // _id is written explicitly, so a row's id always equals the connector's
        // getSmsConnectorId() rather than an auto-assigned value.
        cv.put(SmsConnectorDb.CONNECTOR_ID, connector.getSmsConnectorId());
        
        // Tries an update keyed by that id first and inserts only when no row matched, so saving
        // the same id twice leaves one row holding the latest values.
        int rows = db.update(TABLE_NAME, cv, CONNECTOR_ID + "=?", new String[] {String.valueOf(connector.getSmsConnectorId())});
        if (rows == 0) {
            if(db.insert(TABLE_NAME, null, cv) != 0) {
                ret = true;
            }
        } else {
            ret = true;
        }
        return ret;
    }
	
	public static List<SmsConnector> getConnectors() {
		List<SmsConnector> ret = new ArrayList<SmsConnector>();
		SQLiteDatabase db = DatabaseHelper.getInstance(App.getContext()).getReadableDatabase();
		// A null projection fetches every column; rows come back in ascending _id order, and an
		// empty table gives an empty list.
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, CONNECTOR_ID);
        
		while(c.moveToNext()){
            ret.add(fromCursor(c));
        }
        c.close();
        
		return ret;
	}
	
	
	/**
	 * Reads each column by name, so column order in the table does not matter; a null cursor
	 * yields null.
	 */
	private static SmsConnector fromCursor(Cursor c) {
		SmsConnector ret = null;
		if(c != null) {
			ret = new SmsConnector();
			ret.setSmsConnectorId(c.getInt(c.getColumnIndex(CONNECTOR_ID)));
			ret.setPackageName(c.getString(c.getColumnIndex(PACKAGE_NAME)));
			ret.setSubConnectorId(c.getString(c.getColumnIndex(SUBCONNECTOR_ID)));
			ret.setName(c.getString(c.getColumnIndex(NAME)));
			ret.setColor(c.getInt(c.getColumnIndex(COLOR)));
			ret.setMaxLength(c.getInt(c.getColumnIndex(MAX_LENGTH)));
			ret.setMaxRecipients(c.getInt(c.getColumnIndex(MAX_RECIPIENTS)));
			ret.setEncodings(c.getInt(c.getColumnIndex(ENCODINGS)));
			ret.setRecipientRegex(c.getString(c.getColumnIndex(RECIPIENT_REGEX)));
			// True only for a stored 1, matching how save encodes the flag.
			ret.setPopular(c.getInt(c.getColumnIndex(POPULAR)) == 1 ? true : false);
		}
		return ret;
	}

}
