/*
 * Reacts to socket-event broadcasts in the MessagesOutOfSyncEvent category by starting a message
 * sync through the SyncManager that the inject adapter places in syncManager.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import javax.inject.Inject;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.socket.event.MessagesOutOfSyncEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class OutOfSyncReceiver extends DaggerBroadcastReceiver {

    @Inject
    SyncManager syncManager;

    private static Logger logger = Logger.getLogger(OutOfSyncReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the action and the category must match; a null action makes TextUtils.equals return
        // false.
        if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED") && intent.hasCategory("MessagesOutOfSyncEvent")) {
            try {
                MessagesOutOfSyncEvent event = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), MessagesOutOfSyncEvent.class);
                // None of the event's fields are read; a non-null parse result alone triggers the
                // sync.
                if (event != null) {
                    syncManager.startMessageSync();
                }
            } catch (Exception e) {
                // Parse or sync failures are logged without the exception, and the broadcast is
                // dropped.
                logger.warn("failed to handle MessagesOutOfSyncEvent");
            }
        }
    }
}
