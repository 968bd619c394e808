/*
 * Mutable record of one queued outgoing message as held by the outbox: its send state, retry and
 * error details, dates, attachment settings and the ids that tie it to a message. Each getter
 * returns its field and each setter assigns it with no checks, so keeping the fields consistent
 * falls to the callers.
 */
package com.zenmevia.android.lib.domain;

public class MessageOutbox {

	/**
	 * Request id of a send that no outside request asked for.
	 */
	public static final int REQUEST_ID_NONE = -1;

	/**
	 * Stored by ordinal, so the order must not change.
	 */
	public enum Status {
		PENDING, SENDING, FAILED
	}

	private long id;

	/**
	 * A record made without setRequestId reports REQUEST_ID_NONE, not 0.
	 */
	private int requestId = REQUEST_ID_NONE;
	/**
	 * New records start PENDING, the ordinal 0, so a stored 0 reads back as pending.
	 */
	private Status status = Status.PENDING;
	private String errorMessage;
	
	/**
	 * messageId and messageSyncId are separate values; the deprecated accessors cover only
	 * messageId.
	 */
	private long messageId;
	private long messageSyncId;
	
	/**
	 * Both dates are plain long values with no unit fixed here, and they stay 0 until set.
	 */
	private long sendDate;
	private long queueDate;
	
	private int retryCount;
	private int errorCode;
	
	private boolean sending;
	private boolean remote;
	
	private String attachmentKey;
	
	private int type;
	private boolean uploadAttachment;
	
	private int carrier;
	
	
	public String getAttachmentKey() {
		return attachmentKey;
	}
	
	public int getCarrier() {
		return carrier;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getRequestId() {
		return requestId;
	}

	public Status getStatus() {
		return status;
	}
	
	public long getId() {
		return id;
	}

	@Deprecated
	public long getMessageId() {
		return messageId;
	}

	public long getMessageSyncId() {
		return messageSyncId;
	}

	public long getQueueDate() {
		return queueDate;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public long getSendDate() {
		return sendDate;
	}

	public int getType() {
		return type;
	}

	public boolean isRemote() {
		return remote;
	}

	public boolean isSending() {
		return sending;
	}
	
	public boolean isUploadAttachment() {
		return uploadAttachment;
	}


	public void setAttachmentKey(String attachmentKey) {
		this.attachmentKey = attachmentKey;
	}


	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}


	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Deprecated
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public void setMessageSyncId(long messageSyncId) {
		this.messageSyncId = messageSyncId;
	}

	public void setQueueDate(long queueDate) {
		this.queueDate = queueDate;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setSendDate(long sendDate) {
		this.sendDate = sendDate;
	}

	public void setSending(boolean sending) {
		this.sending = sending;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public void setUploadAttachment(boolean uploadAttachment) {
		this.uploadAttachment = uploadAttachment;
	}
	
}
