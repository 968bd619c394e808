/*
 * Mutable holder for the fields of one SMS or MMS message, filled through setters and read through
 * getters without validation. The type field decides the kind: 1 counts as MMS and 0 as SMS, and
 * this also sets the prefix of toString. Attachments are kept in a list that is created on the
 * first add. The download status setter masks one bit before storing.
 */
package com.zenmevia.android.lib.messaging;

import android.provider.Telephony.Sms;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean to store message details.
 */
public class SmsMmsMessage {

    private String address;

    /**
     * Null until addAttachment is first called; hasAttachments treats null and empty alike.
     */
    private List<MessageAttachment> attachments;

    private String body;

    private boolean checked;

    /**
     * date and dateSent are stored as given, with no unit conversion.
     */
    private long date;

    private long dateSent;

    private int deliveryStatus = Sms.STATUS_NONE;

    private int folder;

    private long id;

    private boolean locked;

    private long messageSize;

    private boolean mmsDetailsLoaded;

    private boolean read;

    private boolean replyPathPresent;

    private String smscAddress;

    /**
     * A string id, separate from the numeric id that toString prints.
     */
    private String mmsMessageId;

    private String subject;

    private long threadId;

    /**
     * Values other than 0 and 1 make both isTypeMms and isTypeSms false, while toString still
     * prints sms for them.
     */
    private int type;

    private int mmsMessageType;

    private int downloadStatus;

    /**
     * Creates the list on first use; duplicate and null entries are accepted as given.
     */
    public void addAttachment(MessageAttachment attachment) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        attachments.add(attachment);
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the stored list itself, or null if nothing was added, so callers must check for
     * null, and any changes they make show up in this bean.
     */
    public List<MessageAttachment> getAttachments() {
        return attachments;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public long getDateSent() {
        return dateSent;
    }

    /**
     * @return delivery status, default is {@link Sms#STATUS_NONE}
     */
    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public int getFolder() {
        return folder;
    }

    public long getId() {
        return id;
    }

    public long getMessageSize() {
        return messageSize;
    }

    public String getMmsMessageId() {
        return mmsMessageId;
    }

    public int getMmsMessageType() {
        return mmsMessageType;
    }

    public boolean getRead() {
        return read;
    }

    public String getSmscAddress() {
        return smscAddress;
    }

    public String getSubject() {
        return subject;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getType() {
        return type;
    }

    public boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isMmsDetailsLoaded() {
        return mmsDetailsLoaded;
    }

    public boolean isReplyPathPresent() {
        return replyPathPresent;
    }

    public boolean isTypeMms() {
        return type == 1;
    }

    public boolean isTypeSms() {
        return type == 0;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public void setDownloadStatus(int status) {
        // Clears the bit of value 4 before storing and keeps all other bits. For example, 6 is
        // stored as 2 and 4 is stored as 0.
        this.downloadStatus = status & ~4;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setMessageSize(long messageSize) {
        this.messageSize = messageSize;
    }

    public void setMmsDetailsLoaded(boolean mmsDetailsLoaded) {
        this.mmsDetailsLoaded = mmsDetailsLoaded;
    }

    public void setMmsMessageId(String mmsMessageId) {
        this.mmsMessageId = mmsMessageId;
    }

    public void setMmsMessageType(int mmsMessageType) {
        this.mmsMessageType = mmsMessageType;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setReplyPathPresent(boolean replyPathPresent) {
        this.replyPathPresent = replyPathPresent;
    }

    public void setSmscAddress(String smscAddress) {
        this.smscAddress = smscAddress;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Joins kind, id and address with dashes; for example, type 1, id 12 and a null address
        // give mms-12-null.
        StringBuilder result = new StringBuilder();
        result.append(isTypeMms() ? "mms" : "sms");
        result.append("-");
        result.append(id);
        result.append("-");
        result.append(address);
        return result.toString();
    }

}
