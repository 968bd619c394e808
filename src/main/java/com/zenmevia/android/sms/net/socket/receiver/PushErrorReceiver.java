/*
 * On a device push error socket event, clears the stored C2DM id in the account preferences and
 * then runs the C2DM registration check.
 */
package com.zenmevia.android.sms.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.net.c2dm.C2DMRegistration;
import com.zenmevia.android.sms.net.socket.event.DevicePushErrorEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

public class PushErrorReceiver extends BroadcastReceiver {
    
    private static final String PUSH_ERROR_CATEGORY = "DevicePushErrorEvent";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.sms.SOCKET_EVENT_RECEIVED") && intent.hasCategory(PUSH_ERROR_CATEGORY)) {
            try {
                String eventData = intent.getStringExtra("event_data");
                // Parsing only confirms that event_data yields an object; none of its data is used
                // below.
                DevicePushErrorEvent devicePushErrorEvent = JSONUnmarshaller.unmarshall(eventData, DevicePushErrorEvent.class);
                // Clearing comes before the check, so the check runs with no C2DM id stored.
                if (devicePushErrorEvent != null) {
                    // clear C2DM ID
                    App.getAccountPreferences().setC2dmId(null);
                    
                    // re-register to C2DM
                    C2DMRegistration.checkC2dmRegistration();
                }
            } catch (Exception e) {
                // The exception is dropped and only a warning is logged.
                App.warn("failed to handle DevicePushErrorEvent");
            }
        }
    }
    
}
