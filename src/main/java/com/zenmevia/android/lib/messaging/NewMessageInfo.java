package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.sms.contact.Contact;

/**
 * Plain data holder for one new message notification entry; the no-argument constructor leaves
 * every field zero or null.
 */
public class NewMessageInfo
{
	private int count;
	private long threadId;
	private Contact contact;
	private String body;
	private long date;
	private long messageId;
	
	public NewMessageInfo()
	{
	}
	
	/**
	 * count is stored as given; this class does not check that it matches any other field.
	 */
	public NewMessageInfo(int count, long threadId, Contact contact, String body, long date, long messageId) {
		this.count = count;
		this.threadId = threadId;
		this.contact = contact;
		this.body = body;
		this.date = date;
		this.messageId = messageId;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	public int getCount() {
		return count;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}
	public long getThreadId() {
		return threadId;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}
	public Contact getContact() {
		return contact;
	}

	public void setBody(String body) {
		this.body = body;
	}
	public String getBody() {
		return body;
	}

	public void setDate(long date) {
		this.date = date;
	}
	public long getDate() {
		return date;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}	
	public long getMessageId() {
		return messageId;
	}
}
