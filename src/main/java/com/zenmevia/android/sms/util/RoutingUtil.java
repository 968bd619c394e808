/*
 * Reads and writes per-number routing data (carrier, last update time and two a2a flags) as rows
 * of the ContactRouting content provider, addressed by appending the number to
 * CONTENT_URI_ADDRESS. Setters normalize the number, then update the row and, if no row changed,
 * insert one with the address, all inside one static lock so two writers in this class cannot both
 * insert the same address. Getters use the number as given and return a default when no row
 * exists. Saving a carrier can also start a UserSmsRoutingThread to store it on the server.
 */
package com.zenmevia.android.sms.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactList;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.Conversation;
import com.zenmevia.android.sms.net.api.UserSmsRoutingThread;
import com.zenmevia.android.sms.net.api.UserSmsRoutingThread.SyncAction;
import com.zenmevia.android.sms.provider.RoutingProvider.ContactRouting;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderDb.StaticConnector;

import java.util.ArrayList;
import java.util.List;

public class RoutingUtil {

	/**
	 * Held around each update-then-insert so the pair is not interleaved with another write from
	 * this class.
	 */
	private static Object sync = new Object();

	/**
	 * Returns one number per recipient, in the recipients' order, without normalizing them.
	 */
	public static List<String> getNumbers(Conversation conversation) {
		ContactList cl = conversation.getRecipients();
		List<String> numbers = new ArrayList<String>();
		for (Contact c : cl) {
			numbers.add(c.getNumber());
		}
		return numbers;
	}

	/**
	 * Only one recipient is used for routing purposes
	 */
	public static String getMsisdn(Conversation conversation) {
		// Returns the first recipient's number, or null when the conversation has no recipients.
		ContactList cl = conversation.getRecipients();
		String number = null;
        for (Contact c : cl) {
            number = c.getNumber();
            break;
        }
		return number;
	}
	
	/**
	 * Get carrier from local db
	 */
	public static int getStoredCarrier(Context context, final String msisdn) {
		// -1 is returned when no row exists, the same value the setters store when they insert a
		// row without a carrier. msisdn is appended as is, so pass the normalized form the setters
		// store.
		int carrier = -1;
        Uri uri = ContactRouting.CONTENT_URI_ADDRESS.buildUpon().appendEncodedPath(msisdn).build();
        
        Cursor c = context.getContentResolver().query(uri, ContactRouting.PROJECTION, null, null, null);
        if (c.moveToNext()) {
        	carrier = c.getInt(c.getColumnIndex("carrier"));
        }

        c.close();
        return carrier;
	}

    public static long getLastUpdate(Context context, final String msisdn) {
        // 0 is returned when no row exists for the number.
        long lastUpdate = 0;
        Uri uri = ContactRouting.CONTENT_URI_ADDRESS.buildUpon().appendEncodedPath(msisdn).build();
        
        Cursor c = context.getContentResolver().query(uri, ContactRouting.PROJECTION, null, null, null);
        if (c.moveToNext()) {
        	lastUpdate = c.getLong(c.getColumnIndex("last_update"));
        }
        
        c.close();
        return lastUpdate;
    }
    
    public static void setLastUpdate(Context context, final String msisdn, final long lastUpdate) {
    	if (msisdn == null) {
    		return;
    	}
    	
    	final String s = I18n.normalizeMsisdn(msisdn);

        Uri uri = ContactRouting.CONTENT_URI_ADDRESS.buildUpon().appendEncodedPath(s).build();
        ContentValues values = new ContentValues();
        values.put("last_update", lastUpdate);
        
        // Update only: with no row for the number nothing is stored, unlike the other setters,
        // which insert one.
        synchronized (sync) {
        	context.getContentResolver().update(uri, values, null, null);
        }
    }

	public static boolean isA2aInstantOnly(Context context, final String msisdn) {
        // False when no row exists; only a stored value of 1 counts as true.
        boolean a2a = false;
        Uri uri = ContactRouting.CONTENT_URI_ADDRESS.buildUpon().appendEncodedPath(msisdn).build();
        
        Cursor c = context.getContentResolver().query(uri, ContactRouting.PROJECTION, null, null, null);
        if (c.moveToNext()) {
        	a2a = (c.getInt(c.getColumnIndex("a2a_instant_only")) == 1);
        }

        c.close();
        return a2a;
    }
	
	/**
	 * Sets the flag for each recipient and keeps going after a failure; returns false if any
	 * recipient failed, and true for a null conversation.
	 */
	public static boolean setA2aInstantOnly(Context context, Conversation conversation, boolean a2a) {
		boolean success = true;
		if (conversation != null) {
			List<String> jids = RoutingUtil.getNumbers(conversation);
			for (String msisdn : jids) {
				if (!setA2aInstantOnly(context, msisdn, a2a)) {
					success = false;
				}
			}
		}
		return success;
	}
	
	/**
	 * Does not touch last_update, unlike saveCarrier and setA2aAvailable.
	 */
	public static boolean setA2aInstantOnly(Context context, final String msisdn, final boolean a2a) {
    	if (msisdn == null) {
    		return false;
    	}

    	final String s = I18n.normalizeMsisdn(msisdn);
    	
        Uri uri = ContactRouting.CONTENT_URI_ADDRESS.buildUpon().appendEncodedPath(s).build();
        ContentValues values = new ContentValues();
        values.put("a2a_instant_only", a2a ? 1 : 0);
        
        synchronized (sync) {
	        int count = context.getContentResolver().update(uri, values, null, null);
	        if (count > 0) {
	        	return true;
	        }

	        // no row was updated, insert a new one
	        values.put("address", s);
	        // A new row gets carrier -1, the value getStoredCarrier returns when no carrier is
	        // known.
	        values.put("carrier", -1);
	
	        Uri newUri = context.getContentResolver().insert(ContactRouting.CONTENT_URI, values);
	        if (newUri != null) {
	        	return true;
	        }
        }
        return false;
	}
	
	public static boolean saveCarrier(Context context, Conversation conversation, int carrier) {
		// Uses only the first recipient and always asks for server storage; a conversation without
		// recipients gives a null number and so false.
		return saveCarrier(context, getMsisdn(conversation), carrier, true);
	}
	
	public static boolean saveCarrier(Context context, String msisdn, final int carrier, boolean storeOnServer) {
		if (msisdn == null) {
    		return false;
    	}

		boolean result = false;
		msisdn = I18n.normalizeMsisdn(msisdn);
    	
        Uri uri = ContactRouting.CONTENT_URI_ADDRESS.buildUpon().appendEncodedPath(msisdn).build();
        ContentValues values = new ContentValues();
        values.put("carrier", carrier);
        values.put("last_update", System.currentTimeMillis());
        
        synchronized (sync) {
	        int count = context.getContentResolver().update(uri, values, null, null);
	        if (count > 0) {
	        	result = true;
	        } else {
		        // no row was updated, insert a new one
		        values.put("address", msisdn);
		
		        Uri newUri = context.getContentResolver().insert(ContactRouting.CONTENT_URI, values);
		        if (newUri != null) {
		        	result = true;
		        }
	        }
        }
        
        // The server sync starts only after a local write succeeded, only for carriers other than
        // the FRIENDS connector, and only with a stored password. It runs on its own thread
        // outside the lock, with the normalized number.
        if (result && storeOnServer && carrier != StaticConnector.FRIENDS.carrierId) {
	        AccountPreferences preferences = App.getAccountPreferences();
			// only store carrier if logged in
	        if (preferences.getPassword() != null) {
	        	UserSmsRoutingThread thread = new UserSmsRoutingThread(SyncAction.SET, msisdn);
	        	thread.start();
	        }
        }
		return result;
	}

	/**
	 * Also stamps last_update; like setA2aInstantOnly, a new row gets carrier -1, and a null
	 * number returns false without touching the provider.
	 */
	public static boolean setA2aAvailable(Context context, String msisdn, boolean a2aAvailable) {
		boolean result = false;
        if (msisdn != null) {
        	final String s = I18n.normalizeMsisdn(msisdn);

        	Uri uri = ContactRouting.CONTENT_URI_ADDRESS.buildUpon().appendEncodedPath(s).build();
            ContentValues values = new ContentValues();
            values.put("a2a_available", a2aAvailable ? 1 : 0);
            values.put("last_update", System.currentTimeMillis());

            synchronized (sync) {
            	int count = context.getContentResolver().update(uri, values, null, null);
            	if (count > 0) {
            		result = true;
            	} else {
            		// no row was updated, insert a new one
            		values.put("address", s);
            		values.put("carrier", -1);
            		Uri newUri = context.getContentResolver().insert(ContactRouting.CONTENT_URI, values);
            		if (newUri != null) {
            			result = true;
            		}
            	}
            }
        }
        return result;
	}
}
