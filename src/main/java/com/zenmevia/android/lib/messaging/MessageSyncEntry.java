/*
 * Mutable record that links one message in the local message store to its server copy for syncing.
 * It holds store and server ids, pending operations, status, origin and message fields. The
 * STATUS, OPERATION and ORIGIN constants give the values that the int fields are compared against.
 * The constructor sets the defaults, and getters and setters copy values in and out without
 * checking them.
 */
package com.zenmevia.android.lib.messaging;

public class MessageSyncEntry
{
	public static final int STATUS_NONE = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_COMPLETE = 2;
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_SENDING = 4;
	public static final int STATUS_UNSENT = 5;
	
	/**
	 * OPERATION_NONE (-1) is also the constructor's default for serverOperation, so a new entry
	 * has no server-side operation pending.
	 */
	public static final int OPERATION_IGNORE = -2;
	public static final int OPERATION_NONE = -1;
	public static final int OPERATION_UPDATE = 0;
	public static final int OPERATION_INSERT = 1;
	public static final int OPERATION_DELETE = 2;
	
	/**
	 * No ORIGIN constant equals the constructor's default of -1, so origin stays at "unknown"
	 * until setOrigin is called.
	 */
	public static final int ORIGIN_SIM = 0;
	public static final int ORIGIN_MYSMS = 1;
	public static final int ORIGIN_A2A = 2;
	
	private long id;
	private long threadId;
	private long storeMessageId;
	private int storeType;
	private int storeOperation;
	private long messageDate;
	/**
	 * Boxed Long so that null can stand apart from a real date of 0.
	 */
	private Long dateStatus;
	private int serverMessageId;
	private int serverOperation;
	private String address;
	private String body;
	private String mmsMessageId;
	private int folder;
	private int status;
	private int origin;
	private boolean read;
	private boolean locked;
	private long attachmentId;
	
	/**
	 * Fields not set here keep Java defaults. storeType is 0, so isMms() is false. status is 0,
	 * which equals STATUS_NONE. Strings are null, and read and locked are false. The explicit
	 * zeroes only repeat those defaults.
	 */
	public MessageSyncEntry()
	{
		id = 0;
		threadId = 0;
		storeMessageId = 0;
		messageDate = 0;
		serverMessageId = 0;
		// -1 marks the origin as not yet known, since it is not one of ORIGIN_SIM, ORIGIN_MYSMS or
		// ORIGIN_A2A.
		origin = -1;
		serverOperation = -1;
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

	public long getStoreMessageId() {
		return storeMessageId;
	}
	
	public void setStoreMessageId(long storeMessageId) {
		this.storeMessageId = storeMessageId;
	}

	public int getStoreType() {
		return storeType;
	}

	public void setStoreType(int storeType) {
		this.storeType = storeType;
	}

	/**
	 * Store type 1 is an MMS, 0 an SMS.
	 */
	public boolean isMms() {
		// Compares against 1 only, so any other storeType value, not just 0, counts as not MMS.
		return storeType == 1;
	}

	public void setStoreOperation(int storeOperation) {
		this.storeOperation = storeOperation;
	}
	
	public long getMessageDate() {
		return messageDate;
	}
	
	public void setMessageDate(long messageDate) {
		this.messageDate = messageDate;
	}
	
	/**
	 * The sent or scheduled date; null when none is known.
	 */
	public Long getDateStatus() {
		return dateStatus;
	}

	public void setDateStatus(Long dateStatus) {
		this.dateStatus = dateStatus;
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
	
	public int getServerOperation() {
		return serverOperation;
	}
	
	public void setServerOperation(int serverOperation) {
		this.serverOperation = serverOperation;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getMmsMessageId() {
		return mmsMessageId;
	}

	public void setMmsMessageId(String mmsMessageId) {
		this.mmsMessageId = mmsMessageId;
	}

	public int getFolder() {
		return folder;
	}

	public void setFolder(int folder) {
		this.folder = folder;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean getRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public long getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(long attachmentId) {
		this.attachmentId = attachmentId;
	}
}
