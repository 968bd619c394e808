/*
 * Keeps a ringtone URI per phone number in a private SharedPreferences file, and commits each
 * write synchronously. Keys are the numbers exactly as passed, so callers must use the same form
 * for set, reset and get.
 */
package com.zenmevia.android.sms.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;

public class RingtonePreferences {

	private static final String PREFERENCE_NAME = "contactRingtones";

    private static SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
	
    public static void resetRingtone(String number) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
		
        editor.remove(number);
        editor.commit();
    }

	public static void setRingtone(String number, String uri) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
		
        editor.putString(number, uri);
        editor.commit();
	}

	/**
	 * A number with no entry falls back to the account's notification sound; after resetRingtone
	 * the same fallback applies.
	 */
	public static String getRingtone(String number) {
    	SharedPreferences preferences = getPreferences();
    	if (!preferences.contains(number)) {
    		AccountPreferences accountPreferences = App.getAccountPreferences();
    		return accountPreferences.getNotificationSound();
    	}
    	return preferences.getString(number, null);
	}
}
