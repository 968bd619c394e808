/*
 * Stores one CRM message and its display state in a private SharedPreferences file; saveMessage
 * overwrites whatever was stored before. Each setter changes its field only when the stored
 * message id matches the one given, so updates meant for a replaced message are dropped.
 * getMessage rebuilds the event from the stored keys and treats an id of 0 or less as no message.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zenmevia.android.lib.net.socket.event.CrmMessageEvent;

public class CrmMessagePreferences {

	/**
	 * Missing keys read as 0, false or null, so before the first save the id is 0 and null is
	 * returned.
	 */
	public static CrmMessageEvent getMessage(Context context) {

		SharedPreferences preferences = getPreferences(context);

		CrmMessageEvent crmMessage = new CrmMessageEvent();
		crmMessage.setCrmMessageId(preferences.getInt("crm_message_id", 0));
		crmMessage.setDisplayEvent(preferences.getInt("display_event", 0));
		crmMessage.setMessageType(preferences.getInt("message_type", 0));
		crmMessage.setTitle(preferences.getString("title", null));
		crmMessage.setMessage(preferences.getString("message", null));
		crmMessage.setButtonMask(preferences.getInt("button_mask", 0));
		crmMessage.setViewed(preferences.getBoolean("viewed", false));
		crmMessage.setButtonClicked(preferences.getInt("button_clicked", 0));
		crmMessage.setViewSent(preferences.getBoolean("view_sent", false));
		crmMessage.setButtonClickSent(preferences.getBoolean("button_click_sent", false));
		crmMessage.setDateShowNext(preferences.getLong("date_show_next", 0l));

		if (crmMessage.getCrmMessageId() > 0) {
			return crmMessage;
		}

		return null;

	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("crmPreferences",
				Context.MODE_PRIVATE);
	}

	/**
	 * A null message is ignored and the stored one kept; commit writes synchronously, so the
	 * values are saved when this returns.
	 */
	public static void saveMessage(Context context, CrmMessageEvent crmMessage) {

		if (crmMessage == null) {
			return;
		}

		SharedPreferences preferences = getPreferences(context);

		Editor editor = preferences.edit();
		editor.putInt("crm_message_id", crmMessage.getCrmMessageId());
		editor.putInt("display_event", crmMessage.getDisplayEvent());
		editor.putInt("message_type", crmMessage.getMessageType());
		editor.putString("title", crmMessage.getTitle());
		editor.putString("message", crmMessage.getMessage());
		editor.putInt("button_mask", crmMessage.getButtonMask());
		editor.putBoolean("viewed", crmMessage.isViewed());
		editor.putInt("button_clicked", crmMessage.getButtonClicked());
		editor.putBoolean("view_sent", crmMessage.isViewSent());
		editor.putBoolean("button_click_sent", crmMessage.isButtonClickSent());
		editor.putLong("date_show_next", crmMessage.getDateShowNext());

		editor.commit();

	}

	/**
	 * The id check keeps a late report for an older message from marking the current one.
	 */
	public static void setButtonClickSent(Context context, int crmMessageId) {

		SharedPreferences preferences = getPreferences(context);
		if (preferences.getInt("crm_message_id", 0) == crmMessageId) {
			Editor editor = preferences.edit();
			editor.putBoolean("button_click_sent", true);
			editor.commit();
		}

	}

	public static void setButtonClicked(Context context, int crmMessageId,
			int buttonClickedValue) {

		SharedPreferences preferences = getPreferences(context);
		if (preferences.getInt("crm_message_id", 0) == crmMessageId) {
			Editor editor = preferences.edit();
			editor.putInt("button_clicked", buttonClickedValue);
			editor.commit();
		}

	}

	/**
	 * Rescheduling clears viewed, so the message counts as unseen again when the new show date
	 * comes.
	 */
	public static void setDateShowNext(Context context, int crmMessageId,
			long dateShowNext) {

		SharedPreferences preferences = getPreferences(context);
		if (preferences.getInt("crm_message_id", 0) == crmMessageId) {
			Editor editor = preferences.edit();
			editor.putBoolean("viewed", false);
			editor.putLong("date_show_next", dateShowNext);
			editor.commit();
		}

	}

	public static void setMessageViewSent(Context context, int crmMessageId) {

		SharedPreferences preferences = getPreferences(context);
		if (preferences.getInt("crm_message_id", 0) == crmMessageId) {
			Editor editor = preferences.edit();
			editor.putBoolean("view_sent", true);
			editor.commit();
		}

	}

	public static void setMessageViewed(Context context, int crmMessageId) {

		SharedPreferences preferences = getPreferences(context);
		if (preferences.getInt("crm_message_id", 0) == crmMessageId) {
			Editor editor = preferences.edit();
			editor.putBoolean("viewed", true);
			editor.commit();
		}

	}

}
