/*
 * Collects the layout, view and drawable resource ids that the conversation widget uses to build
 * its views, plus a package name. The constructor fills every field with defaults from this
 * library's R class. ConversationWidget.getConfig hands out this default unless a theme supplies
 * its own instance. All fields are public and mutable, so holders can read or replace ids
 * directly.
 */
package com.zenmevia.android.lib.widget;

import com.zenmevia.android.lib.R;

public class ConversationWidgetConfig {

	public String packageName;

	/**
	 * Each of the three id arrays is filled with exactly three entries by the constructor.
	 */
	public int[] imageLayoutResIds;

	public int[] imageResIds;

	public int[] unreadResIds;

	public int layoutResId;

	public int conversationsAreaResId;

	public int newMessageResId;

	public int nextMessageResId;

	public int prevMessageResId;

	public int messageAreaResId;

	public int conversationContactResId;

	public int conversationTimeResId;

	public int conversationAvatarResId;

	public int conversationOutgoingTextResId;

	public int conversationIncomingTextResId;

	public int numberMessagesResId;

	public int prevThreadResId;

	public int nextThreadResId;
	
	public int avatarResId;

	/**
	 * Every call builds a fresh instance, so changing one config's fields does not affect configs
	 * created later.
	 */
	public ConversationWidgetConfig() {
		this.packageName = "com.zenmevia.android.sms";

		this.imageLayoutResIds = new int[] { R.id.imageLayout1, R.id.imageLayout2, R.id.imageLayout3 };
		this.imageResIds = new int[] { R.id.image1, R.id.image2, R.id.image3 };
		this.unreadResIds = new int[] { R.id.unread1, R.id.unread2, R.id.unread3 };
		this.layoutResId = R.layout.conversation_widget;
		this.conversationsAreaResId = R.id.conversations_area;
		this.newMessageResId = R.id.new_message;
		this.nextMessageResId = R.id.next_message;
		this.prevMessageResId = R.id.prev_message;
		this.messageAreaResId = R.id.message_area;
		this.conversationContactResId = R.id.conversation_contact;
		this.conversationTimeResId = R.id.conversation_time;
		this.conversationAvatarResId = R.id.conversation_avatar;
		this.conversationOutgoingTextResId = R.id.conversation_text_outgoing;
		this.conversationIncomingTextResId = R.id.conversation_text_incoming;
		this.numberMessagesResId = R.id.number_messages;
		this.prevThreadResId = R.id.prev_thread;
		this.nextThreadResId = R.id.next_thread;
		// Used as the default contact picture when no avatar is available.
		this.avatarResId = R.drawable.ic_contact_picture;
	}
}
