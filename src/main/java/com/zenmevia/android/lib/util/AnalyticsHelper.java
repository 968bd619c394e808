/*
 * Sends a timing event to the tracker only when the tracking id string resource is non-empty, so
 * builds without a tracking id skip tracking entirely.
 */
package com.zenmevia.android.lib.util;

import android.text.TextUtils;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

public class AnalyticsHelper {

    public static void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        if (!TextUtils.isEmpty(App.getContext().getString(R.string.ga_trackingId))) {
            EasyTracker.getTracker().sendTiming(category, intervalInMilliseconds, name, label);
        }
    }
    
}
