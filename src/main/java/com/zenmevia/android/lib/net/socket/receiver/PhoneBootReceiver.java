/*
 * Broadcast receiver whose managers come through @Inject fields. On the boot-completed broadcast
 * it reschedules the send service, starts the socket alarm again and resumes the pending syncs. It
 * ignores every other action.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.manager.SyncManager;

import org.apache.log4j.Logger;

import javax.inject.Inject;

/**
 * Handles the boot of the phone. Alarms do not survive a restart: the Application's start sets the
 * sync alarm again, this receiver the send alarm of the scheduled messages and the socket
 * reconnect, and it restarts the syncs left pending before the restart.
 */
public class PhoneBootReceiver extends DaggerBroadcastReceiver {

    private static Logger logger = Logger.getLogger(PhoneBootReceiver.class);

    @Inject
    SyncManager syncManager;

    @Inject
    SendManager sendManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other intent delivered to this receiver falls through and does nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (logger.isDebugEnabled()) {
                logger.debug("phone booted");
            }

            // Rescheduling the send and starting the socket alarm come before restarting the
            // syncs; each call is made once per boot.
            sendManager.scheduleService(false);
            WakeReceiver.startSocketAlarmManager();
            syncManager.startPendingSyncs();
        }
    }
}
