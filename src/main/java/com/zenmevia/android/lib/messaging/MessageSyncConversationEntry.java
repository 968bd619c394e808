/*
 * Holds the per-conversation totals from the sync table as plain mutable fields: a thread id, an
 * address, a read flag and a count of sync entries.
 */
package com.zenmevia.android.lib.messaging;

/**
 * One conversation as the sync table sees it: its thread or address, whether all of it is read,
 * and how many sync entries it has.
 */
public class MessageSyncConversationEntry
{
	/**
	 * If neither setter is called, threadId stays 0 and address stays null, so a reader has to
	 * check which one was filled.
	 */
	private long threadId;
	private String address;
	private boolean read;
	private int messageCount;

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean getRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
}
