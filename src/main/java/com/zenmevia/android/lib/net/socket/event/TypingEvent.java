/*
 * Bean naming who is typing and to whom, both held as plain strings.
 */
package com.zenmevia.android.lib.net.socket.event;

/**
 * Event telling that the sender is typing a message to the recipient (a number or a group chat).
 */
public class TypingEvent extends Event {
    
    /**
     * Set and read as given; nothing here tells a number from a group chat.
     */
    private String recipient;
    
    private String sender;

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
