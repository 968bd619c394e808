// Plain stand-in for Google Analytics v4 (its classes are not served): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The configuration resource is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * Always false here; Google Analytics returns the flag set by setAppOptOut.
     */
    public boolean getAppOptOut() {
        return false;
    }
}
