/*
 * Bean holding the single address that the phone is asked to call, set and read as a plain string.
 */
package com.zenmevia.android.lib.net.socket.event;

/**
 * Event asking the phone to call the given address.
 */
public class RemoteCallRequestEvent extends Event {
    
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
