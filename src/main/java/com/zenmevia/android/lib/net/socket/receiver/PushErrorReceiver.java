/*
 * Handles socket-event broadcasts in the DevicePushErrorEvent category. It parses event_data, and
 * for a non-null result it flags the stored C2DM id as outdated in the account preferences and
 * then runs the C2DM registration check. Unlike OutOfSyncReceiver, it has no injected fields and
 * reaches its collaborators through static accessors.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.c2dm.C2DMRegistration;
import com.zenmevia.android.lib.net.socket.event.DevicePushErrorEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class PushErrorReceiver extends BroadcastReceiver {

    private static Logger logger = Logger.getLogger(PushErrorReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED") && intent.hasCategory("DevicePushErrorEvent")) {
            try {
                // The parsed event only serves as a presence check; none of its fields are used.
                DevicePushErrorEvent event = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), DevicePushErrorEvent.class);
                if (event != null) {
                    // mark the c2dm id as outdated and renew the c2dm registration
                    App.getAccountPreferences().setC2dmIdOutdated(true);
                    C2DMRegistration.checkC2dmRegistration();
                }
            } catch (Exception e) {
                // Any exception, including malformed JSON, is logged at warn level without its
                // stack trace.
                logger.warn("failed to handle DevicePushErrorEvent");
            }
        }
    }
}
