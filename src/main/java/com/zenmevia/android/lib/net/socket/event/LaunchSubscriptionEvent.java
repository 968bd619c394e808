/*
 * Event carrying one integer feature id, set and read through plain accessors.
 */
package com.zenmevia.android.lib.net.socket.event;

public class LaunchSubscriptionEvent extends Event {
    
    private int featureId;

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }
}
