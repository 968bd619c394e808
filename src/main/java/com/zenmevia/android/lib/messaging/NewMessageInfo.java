package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.lib.contact.Contact;

import java.util.List;

/**
 * Plain data holder for one new message notification: the single sender (null when the unseen
 * messages come from several), the latest sender, the unseen messages newest first and the unread
 * count.
 */
public class NewMessageInfo
{
	private int count;
	private Contact contact;
	private Contact latestContact;
	private List<SmsMmsMessage> messages;
	
	/**
	 * count is stored as given; this class does not check that it matches any other field.
	 */
	public NewMessageInfo(Contact contact, Contact latestContact, List<SmsMmsMessage> messages, int count) {
		this.count = count;
		this.contact = contact;
		this.latestContact = latestContact;
		this.messages = messages;
	}
	
	public int getCount() {
		return count;
	}

	public Contact getContact() {
		return contact;
	}

	public Contact getLatestContact() {
		return latestContact;
	}

	public List<SmsMmsMessage> getMessages() {
		return messages;
	}
}
