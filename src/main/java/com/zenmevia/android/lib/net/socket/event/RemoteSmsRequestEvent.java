/*
 * Bean for a remote SMS request: the connector id, the recipients with their matching message ids,
 * the text and the time it was sent. The arrays are stored and returned as given, not copied.
 */
package com.zenmevia.android.lib.net.socket.event;

/**
 * Event asking the phone to send an SMS to the recipients through the given connector; each
 * recipient has the server message id at the same position in messageIds.
 */
public class RemoteSmsRequestEvent extends Event {
    
    private int smsConnectorId;
    
    /**
     * Paired by index with messageIds; for example, recipients[1] belongs to messageIds[1]. The
     * setters do not check that both arrays have the same length.
     */
    private String[] recipients;
    
    private int[] messageIds;
    
    private String message;
    
    private long dateSent;

    public int getSmsConnectorId() {
        return smsConnectorId;
    }

    public void setSmsConnectorId(int smsConnectorId) {
        this.smsConnectorId = smsConnectorId;
    }

    public String[] getRecipients() {
        return recipients;
    }

    public void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    public int[] getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(int[] messageIds) {
        this.messageIds = messageIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }
}
