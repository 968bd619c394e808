/*
 * Carries an msisdn as a long, which NewFriendReceiver normalizes and marks available.
 */
package com.zenmevia.android.sms.net.socket.event;

public class NewFriendEvent extends Event {
    
    private long msisdn;

    public long getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(long msisdn) {
        this.msisdn = msisdn;
    }

}
