/*
 * Holds the summary of one message thread: thread id, date, counts, snippet, status flags,
 * recipients and a checked flag for selection. Plain setters and getters fill it; only
 * addRecipient is synchronized, and it creates the recipient list on first use.
 */
package com.zenmevia.android.sms.messaging;

import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactList;

public class Conversation {

	private long threadId;
	private long date;
	private int messageCount;
	private ContactList recipients;
	private String snippet;
	private boolean hasSnippetAttachment;
	private boolean hasUnreadMessages;
	private boolean hasError;
	private boolean hasAttachment;
	private boolean hasDraft;
	/**
	 * Kept apart from recipients: setting ids does not fill the contact list, and adding contacts
	 * does not fill the ids.
	 */
	private String[] recipientIds;
	private boolean checked;
	/**
	 * Starts at -1 rather than 0, so a count never set differs from a set count of zero.
	 */
	private int unreadMessageCount = -1;

	public void setThreadId(final long threadId) {
		this.threadId = threadId;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setDate(final long date) {
		this.date = date;
	}

	public long getDate() {
		return date;
	}

	public void setMessageCount(final int messageCount) {
		this.messageCount = messageCount;
	}

	public int getMessageCount() {
		return messageCount;
	}

	/**
	 * The contactId argument is not used. A contact the list already contains is skipped, so
	 * adding it twice keeps one entry.
	 */
	public synchronized void addRecipient(final Long contactId, final Contact contact) {
		if (recipients == null) {
			recipients = new ContactList();
		}
		if (!recipients.contains(contact)) {
			recipients.add(contact);
		}
	}

	/**
	 * Null until the first addRecipient call.
	 */
	public ContactList getRecipients() {
		return recipients;
	}

	public void setSnippet(final String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setHasSnippetAttachment(final boolean hasSnippetAttachment) {
		this.hasSnippetAttachment = hasSnippetAttachment;
	}

	public boolean hasSnippetAttachment() {
		return hasSnippetAttachment;
	}

	public void setHasUnreadMessages(final boolean hasUnreadMessages) {
		this.hasUnreadMessages = hasUnreadMessages;
	}

	public boolean hasUnreadMessages() {
		return hasUnreadMessages;
	}

	public void setHasError(final boolean hasError) {
		this.hasError = hasError;
	}

	public boolean hasError() {
		return hasError;
	}

	public void setHasAttachment(final boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public boolean hasAttachment() {
		return hasAttachment;
	}

	public void setHasDraft(final boolean hasDraft) {
		this.hasDraft = hasDraft;
	}

	public boolean hasDraft() {
		return hasDraft;
	}

	public void setRecipientIds(final String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public String[] getRecipientIds() {
		return recipientIds;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public boolean isChecked() {
		return checked;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

}
