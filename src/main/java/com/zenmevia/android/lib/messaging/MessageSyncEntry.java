package com.zenmevia.android.lib.messaging;

/**
 * Describes how one local message maps to its synced server copy; the default origin and operation
 * of -1 mean not yet set.
 */
public class MessageSyncEntry
{
	public static final int STATUS_NONE = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_COMPLETE = 2;
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_SENDING = 4;
	public static final int STATUS_UNSENT = 5;
	
	/**
	 * OPERATION_IGNORE is below OPERATION_NONE, so it can be told apart from an entry that has no
	 * pending operation.
	 */
	public static final int OPERATION_IGNORE = -2;
	public static final int OPERATION_NONE = -1;
	public static final int OPERATION_UPDATE = 0;
	public static final int OPERATION_INSERT = 1;
	public static final int OPERATION_DELETE = 2;
	
	/**
	 * Origin tells where a message came from; incoming sms stored by MessageService use
	 * ORIGIN_SIM.
	 */
	public static final int ORIGIN_SIM = 0;
	public static final int ORIGIN_MYSMS = 1;
	public static final int ORIGIN_A2A = 2;
	
	private long id;
	private long threadId;
	private long messageId;
	private long messageDate;
	private int serverMessageId;
	private int origin;
	private int operation;
	
	public MessageSyncEntry()
	{
		id = 0;
		threadId = 0;
		messageId = 0;
		messageDate = 0;
		serverMessageId = 0;
		// -1 matches none of the ORIGIN values, marking the origin as unknown.
		origin = -1;
		// -1 equals OPERATION_NONE.
		operation = -1;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public long getMessageId() {
		return messageId;
	}
	
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	
	public long getMessageDate() {
		return messageDate;
	}
	
	public void setMessageDate(long messageDate) {
		this.messageDate = messageDate;
	}
	
	public int getServerMessageId() {
		return serverMessageId;
	}
	
	public void setServerMessageId(int serverMessageId) {
		this.serverMessageId = serverMessageId;
	}
	
	public int getOrigin() {
		return origin;
	}
	
	public void setOrigin(int origin) {
		this.origin = origin;
	}
	
	public int getOperation() {
		return operation;
	}
	
	public void setOperation(int operation) {
		this.operation = operation;
	}
}
