/*
 * Event carrying a single msisdn value stored as a long, with accessors.
 */
package com.zenmevia.android.lib.net.socket.event;

public class NewFriendEvent extends Event {
    
    private long msisdn;

    public long getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(long msisdn) {
        this.msisdn = msisdn;
    }
}
