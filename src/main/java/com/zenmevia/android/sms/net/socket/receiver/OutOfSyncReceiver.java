/*
 * Starts a message sync when a messages-out-of-sync socket event arrives, after the same action
 * and category check the other socket receivers use.
 */
package com.zenmevia.android.sms.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.net.socket.event.MessagesOutOfSyncEvent;
import com.zenmevia.android.sms.net.sync.SyncService;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

public class OutOfSyncReceiver extends BroadcastReceiver {
    
    private static final String OUT_OF_SYNC_CATEGORY = "MessagesOutOfSyncEvent";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.sms.SOCKET_EVENT_RECEIVED") && intent.hasCategory(OUT_OF_SYNC_CATEGORY)) {
            try {
                String eventData = intent.getStringExtra("event_data");
                // The event has no fields, so parsing only has to produce a non-null object for
                // the sync to start.
                MessagesOutOfSyncEvent outOfSyncEvent = JSONUnmarshaller.unmarshall(eventData, MessagesOutOfSyncEvent.class);
                if (outOfSyncEvent != null) {
                    SyncService.startMessageSync();
                }
            } catch (Exception e) {
                // Only a warning is logged, without the exception, so the cause of a failed parse
                // is not recorded.
                App.warn("failed to handle MessagesOutOfSyncEvent");
            }
        }
    }
    
}
