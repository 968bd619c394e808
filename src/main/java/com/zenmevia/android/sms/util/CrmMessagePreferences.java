/*
 * Stores a single CRM message event in a private SharedPreferences file, with one key per field.
 * saveMessage overwrites the whole record, and getMessage rebuilds an event from it, returning
 * null when no positive message id is stored. The set methods each change one status field, but
 * only when the given id equals the stored id, so calls for a message that has since been replaced
 * leave the current one untouched. Every write uses commit, which writes synchronously on the
 * calling thread.
 */
package com.zenmevia.android.sms.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmevia.android.sms.net.socket.event.CrmMessageEvent;

public class CrmMessagePreferences {

	/**
	 * All keys live in this one file, so saving a new message replaces the previous one entirely.
	 */
	private static final String PREFERENCE_NAME = "crmPreferences";
	
	private static final String CRM_MESSAGE_ID = "crm_message_id";
	private static final String DISPLAY_EVENT = "display_event";
	private static final String MESSAGE_TYPE = "message_type";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String BUTTON_MASK = "button_mask";
	private static final String VIEWED = "viewed";
	private static final String BUTTON_CLICKED = "button_clicked";
	private static final String VIEW_SENT = "view_sent";
	private static final String BUTTON_CLICK_SENT = "button_click_sent";
	private static final String DATE_SHOW_NEXT = "date_show_next";
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * A null event is ignored; otherwise every field, including the viewed and sent flags, is
	 * overwritten with the event's values.
	 */
	public static void saveMessage(Context context, CrmMessageEvent event) {
		if (event != null) {
			SharedPreferences prefs = getPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putInt(CRM_MESSAGE_ID, event.getCrmMessageId());
			editor.putInt(DISPLAY_EVENT, event.getDisplayEvent());
			editor.putInt(MESSAGE_TYPE, event.getMessageType());
			editor.putString(TITLE, event.getTitle());
			editor.putString(MESSAGE, event.getMessage());
			editor.putInt(BUTTON_MASK, event.getButtonMask());
			editor.putBoolean(VIEWED, event.isViewed());
			editor.putInt(BUTTON_CLICKED, event.getButtonClicked());
			editor.putBoolean(VIEW_SENT, event.isViewSent());
			editor.putBoolean(BUTTON_CLICK_SENT, event.isButtonClickSent());
			editor.putLong(DATE_SHOW_NEXT, event.getDateShowNext());
			
			editor.commit();
		}
	}
	
	public static CrmMessageEvent getMessage(Context context) {
		SharedPreferences prefs = getPreferences(context);
		
		// Missing keys fall back to 0, null, false and 0L, so an empty file yields message id 0.
		CrmMessageEvent event = new CrmMessageEvent();
		event.setCrmMessageId(prefs.getInt(CRM_MESSAGE_ID, 0));
		event.setDisplayEvent(prefs.getInt(DISPLAY_EVENT, 0));
		event.setMessageType(prefs.getInt(MESSAGE_TYPE, 0));
		event.setTitle(prefs.getString(TITLE, null));
		event.setMessage(prefs.getString(MESSAGE, null));
		event.setButtonMask(prefs.getInt(BUTTON_MASK, 0));			
		event.setViewed(prefs.getBoolean(VIEWED, false));
		event.setButtonClicked(prefs.getInt(BUTTON_CLICKED, 0));
		event.setViewSent(prefs.getBoolean(VIEW_SENT, false));
		event.setButtonClickSent(prefs.getBoolean(BUTTON_CLICK_SENT, false));
		event.setDateShowNext(prefs.getLong(DATE_SHOW_NEXT, 0L));
		
		// An id of 0 or below means nothing usable is stored, so callers receive null instead of
		// an empty event.
		if (event.getCrmMessageId() <= 0) {
			event = null;
		}
		
		return event;
	}

	public static void setMessageViewed(Context context, int crmMessageId) {
		SharedPreferences prefs = getPreferences(context);
		
		// When nothing is stored, savedId is 0, so a call with id 0 still passes this check.
		int savedId = prefs.getInt(CRM_MESSAGE_ID, 0);
		if (savedId == crmMessageId) {
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putBoolean(VIEWED, true);
			
			editor.commit();
		}
	}
	
	public static void setButtonClicked(Context context, int crmMessageId, int index) {
		SharedPreferences prefs = getPreferences(context);
		
		int savedId = prefs.getInt(CRM_MESSAGE_ID, 0);
		if (savedId == crmMessageId) {
			SharedPreferences.Editor editor = prefs.edit();
			
			// The index is stored exactly as given, with no range check.
			editor.putInt(BUTTON_CLICKED, index);
			
			editor.commit();
		}
	}
	
	public static void setMessageViewSent(Context context, int crmMessageId) {
		SharedPreferences prefs = getPreferences(context);
		
		int savedId = prefs.getInt(CRM_MESSAGE_ID, 0);
		if (savedId == crmMessageId) {
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putBoolean(VIEW_SENT, true);
			
			editor.commit();
		}
	}
	
	public static void setButtonClickSent(Context context, int crmMessageId) {
		SharedPreferences prefs = getPreferences(context);
		
		int savedId = prefs.getInt(CRM_MESSAGE_ID, 0);
		if (savedId == crmMessageId) {
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putBoolean(BUTTON_CLICK_SENT, true);
			
			editor.commit();
		}
	}
	
	public static void setDateShowNext(Context context, int crmMessageId, long dateShowNext) {
		SharedPreferences prefs = getPreferences(context);
		
		int savedId = prefs.getInt(CRM_MESSAGE_ID, 0);
		if (savedId == crmMessageId) {
			SharedPreferences.Editor editor = prefs.edit();
			
			// Scheduling a next display date also clears viewed, so the message counts as unseen
			// again.
			editor.putBoolean(VIEWED, false);
			editor.putLong(DATE_SHOW_NEXT, dateShowNext);
			
			editor.commit();
		}
	}
}
