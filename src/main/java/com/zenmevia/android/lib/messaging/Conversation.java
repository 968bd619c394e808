/*
 * Mutable holder for one message thread's list-level summary: thread id, date, snippet,
 * recipients, counters, status flags and two UI selection flags. Apart from addRecipient, which
 * builds the recipient list lazily and without duplicates, the class only stores and returns
 * values.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactList;

public class Conversation {

    private long threadId;
    private long date;
    private String snippet;
    /**
     * The raw id strings are kept separately from the resolved recipients, and this class never
     * keeps the two in step.
     */
    private String[] recipientIds;
    private ContactList recipients;
    private int messageCount;
    /**
     * Starts at -1 rather than 0, so a count that was never set can be told apart from a real
     * zero.
     */
    private int unreadMessageCount = -1;
    private boolean hasUnreadMessages;
    private boolean hasSnippetAttachment;
    private boolean hasError;
    private boolean hasDraft;
    /**
     * selected and checked are independent flags. Neither setter touches the other.
     */
    private boolean selected;
    private boolean checked;

    /**
     * The list is created on first use, so getRecipients returns null until this is called once.
     * Contacts the list already contains, as ContactList.contains judges it, are skipped.
     */
    public synchronized void addRecipient(Contact c) {
        if (recipients == null) {
            recipients = new ContactList();
        }
        if (!recipients.contains(c)) {
            recipients.add(c);
        }
    }

    public long getDate() {
        return date;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public String[] getRecipientIds() {
        return recipientIds;
    }

    public ContactList getRecipients() {
        return recipients;
    }

    public String getSnippet() {
        return snippet;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public boolean hasDraft() {
        return hasDraft;
    }

    public boolean hasError() {
        return hasError;
    }

    public boolean hasSnippetAttachment() {
        return hasSnippetAttachment;
    }

    public boolean hasUnreadMessages() {
        return hasUnreadMessages;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setHasDraft(boolean hasDraft) {
        this.hasDraft = hasDraft;
    }

    public void setHasSnippetAttachment(boolean hasSnippetAttachment) {
        this.hasSnippetAttachment = hasSnippetAttachment;
    }

    public void setHasUnreadMessages(boolean hasUnreadMessages) {
        this.hasUnreadMessages = hasUnreadMessages;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setRecipientIds(String[] recipientIds) {
        this.recipientIds = recipientIds;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

}
