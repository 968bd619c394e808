// Plain stand-in for Google Analytics v4 (its classes are not served): a tracker that sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /**
     * Ignored, unlike Tracker, which attaches the screen name to later hits.
     */
    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit: there is no analytics service to send it to.
     */
    public void send(Map<String, String> params) {
    }
}
