/*
 * Refreshes subscription data whenever a socket-event broadcast carries event_data that parses to
 * a non-null SubscriptionChangedEvent.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.lib.net.socket.event.SubscriptionChangedEvent;
import com.zenmevia.android.lib.util.SubscriptionUtil;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class SubscriptionChangedReceiver extends BroadcastReceiver {

    private static Logger logger = Logger.getLogger(SubscriptionChangedReceiver.class);

    public SubscriptionChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is checked and there is no category filter, so each socket-event
        // broadcast is parsed here.
        if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED")) {
            try {
                SubscriptionChangedEvent event = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), SubscriptionChangedEvent.class);
                if (event != null) {
                    // Called with a null argument; the return value is not used here.
                    SubscriptionUtil.getInstance().getSubscription(null);
                }
            } catch (Exception e) {
                // Unlike the warn-level receivers, this one logs failures as errors with the stack
                // trace.
                logger.error("failed to handle event", e);
            }
        }
    }
}
