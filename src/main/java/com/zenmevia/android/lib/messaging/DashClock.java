/*
 * Runs a DashClock extension whose content is pushed from elsewhere in the app through local
 * broadcasts. The static updateDashClock sends title, body, status and thread id as extras, while
 * clearDashClock sends a bare clear action. Both go through LocalBroadcastManager, so only
 * receivers in this process see them. onInitialize registers the inner receiver for both actions;
 * it turns an update into published ExtensionData and a clear into publishUpdate(null).
 * onUpdateData, called by the DashClock host, also publishes null, the same as a clear.
 */
package com.zenmevia.android.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.zenmevia.android.lib.R;

public class DashClock extends DashClockExtension {
    
    /**
     * These action strings must match between the senders below and the filter built in
     * onInitialize, or broadcasts are silently dropped.
     */
    private static final String DASH_CLOCK_UPDATE = "com.zenmevia.android.lib.DASH_CLOCK_UPDATE";
    private static final String DASH_CLOCK_CLEAR  = "com.zenmevia.android.lib.DASH_CLOCK_CLEAR";
    
    private static final String DASH_CLOCK_TITLE  = "dash_clock_title";
    private static final String DASH_CLOCK_BODY   = "dash_clock_body";
    private static final String DASH_CLOCK_STATUS = "dash_clock_status";
    private static final String DASH_CLOCK_THREAD = "dash_clock_thread_id";

    private SRChangeReceiver srChangeReceiver;

    /**
     * Any of the strings may be null; the receiver copies them into ExtensionData as they arrive.
     */
    public static void updateDashClock(Context context, String title, String body, String status, long threadId) {
        Intent intent = new Intent(DASH_CLOCK_UPDATE);
        intent.putExtra(DASH_CLOCK_TITLE, title);
        intent.putExtra(DASH_CLOCK_BODY, body);
        intent.putExtra(DASH_CLOCK_STATUS, status);
        intent.putExtra(DASH_CLOCK_THREAD, threadId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    public static void clearDashClock(Context context) {
        Intent intent = new Intent(DASH_CLOCK_CLEAR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    @Override
    protected void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);
        // onInitialize can run again on reconnect, so the old receiver is removed first; otherwise
        // two receivers would publish each broadcast. Any exception from unregistering is ignored.
        if (srChangeReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(srChangeReceiver);
            } catch (Exception e) {}
        }
        IntentFilter filter = new IntentFilter(DASH_CLOCK_UPDATE);
        filter.addAction(DASH_CLOCK_CLEAR);
        srChangeReceiver = new SRChangeReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(srChangeReceiver, filter);
    }
    
    @Override
    protected void onUpdateData(int reason) {
        // Each host-requested refresh publishes null, so pushed content is replaced until the next
        // update broadcast.
        publishUpdate(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the receiver holds no reference to this destroyed extension; failures are
        // ignored as in onInitialize.
        if (srChangeReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(srChangeReceiver);
            } catch (Exception e) {}
        }
    }
    
    private class SRChangeReceiver extends BroadcastReceiver {

        public SRChangeReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DASH_CLOCK_UPDATE)) {
                // Defaults to 0 when the extra is missing. Only a positive id makes the third
                // argument to createContentIntent true; for example, 0 gives false.
                long threadId = intent.getLongExtra(DASH_CLOCK_THREAD, 0);
                publishUpdate(new ExtensionData()
                        .visible(true)
                        .icon(R.drawable.dashclock_drawable)
                        .status(intent.getStringExtra(DASH_CLOCK_STATUS))
                        .expandedTitle(intent.getStringExtra(DASH_CLOCK_TITLE))
                        .expandedBody(intent.getStringExtra(DASH_CLOCK_BODY))
                        .clickIntent(MessageNotification.createContentIntent(context, threadId, threadId > 0)));
            } else if (intent.getAction().equals(DASH_CLOCK_CLEAR)) {
                publishUpdate(null);
            }
        }

    }
}
