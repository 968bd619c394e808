/*
 * Schedules three AlarmManager wake-ups: one for the socket connection, one for the periodic sync
 * and a delayed one-shot message sync. Each start and stop pair schedules or cancels its own
 * PendingIntent. When an alarm fires, onReceive tells them apart by action and starts the socket
 * service, a full auto sync or a message sync.
 */
package com.zenmevia.android.sms.net.socket.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.socket.SocketConnectionService;
import com.zenmevia.android.sms.net.sync.SyncService;

public class WakeReceiver extends BroadcastReceiver {
    
    private static final String WAKE_SOCKET = "com.zenmevia.android.sms.WAKE_SOCKET";
    private static final String WAKE_SYNC = "com.zenmevia.android.sms.WAKE_SYNC";
    private static final String WAKE_ENQUEUED_SYNC = "com.zenmevia.android.sms.WAKE_ENQUEUED_SYNC";
    
    /**
     * The resource values are in minutes and become milliseconds: a value of 15 gives 15 * 60 *
     * 1000 = 900000 ms. These statics are built when the class loads, so App.getContext() must
     * already be usable then.
     */
    private static final long WAKE_INTERVAL_SOCKET = App.getContext().getResources().getInteger(R.integer.sse_auto_connect_interval) * 60 * 1000;
    /**
     * Five minutes, 300000 ms.
     */
    private static final long WAKE_TIMEOUT_ENQUEUED_SYNC = 1000 * 60 * 5;
    private static final long WAKE_INTERVAL_SYNC = App.getContext().getResources().getInteger(R.integer.auto_sync_interval) * 60 * 1000;
    
    private static final Intent socketIntent = new Intent(WAKE_SOCKET);
    private static final Intent messageIntent = new Intent(WAKE_SYNC);
    private static final Intent enqueuedIntent = new Intent(WAKE_ENQUEUED_SYNC);
    
    /**
     * All three use request code 0; they stay distinct because their intents differ in action, and
     * cancel finds each one by that same intent.
     */
    private static final PendingIntent socketPendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, socketIntent, 0);
    private static final PendingIntent messagePendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, messageIntent, 0);
    private static final PendingIntent enqueuedPendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, enqueuedIntent, 0);
    
    /**
     * The resource value is in seconds, times 1000 for milliseconds.
     */
    private static final int KEEPALIVE_TIME = App.getContext().getResources().getInteger(R.integer.sse_connection_keepalive_time_alarm) * 1000;

    public static void startSocketAlarmManager() {
        AccountPreferences preferences = App.getAccountPreferences();
        // The socket alarm is scheduled only when C2DM is off and cloud services are on; otherwise
        // this does nothing.
        if (!preferences.useC2dm() && preferences.useCloudServices()) {
            AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
            // The first wake-up is one full interval from now, and inexact repeating lets the
            // system shift later ones.
            long time = System.currentTimeMillis() + WAKE_INTERVAL_SOCKET;
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, WAKE_INTERVAL_SOCKET, socketPendingIntent);
        }
    }
    
    public static void stopSocketAlarmManager() {
        AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(socketPendingIntent);
    }
    
    public static void startSyncAlarmManager() {
        AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        // Anchored to the last auto sync time rather than to now; if that time plus the interval
        // is already past, the alarm fires at once. Example: last sync at 10:00 with a 60-minute
        // interval gives a first wake-up at 11:00.
        long time = App.getAccountPreferences().getLastAutoSyncTime() + WAKE_INTERVAL_SYNC;
        am.setRepeating(AlarmManager.RTC_WAKEUP, time, WAKE_INTERVAL_SYNC, messagePendingIntent);
    }
    
    public static void stopSyncAlarmManager() {
        AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(messagePendingIntent);
    }

    public static void enqueueSync() {
        AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        long time = System.currentTimeMillis() + WAKE_TIMEOUT_ENQUEUED_SYNC;
        // A one-shot alarm: calling again with the same PendingIntent replaces the pending one, so
        // repeated calls push the sync back to five minutes after the latest call.
        am.set(AlarmManager.RTC_WAKEUP, time, enqueuedPendingIntent);
    }
    
    public static void stopEnqueuedSync() {
        AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(enqueuedPendingIntent);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WAKE_SOCKET.equals(action)) {
            SocketConnectionService.start(KEEPALIVE_TIME);
        }
        else if (WAKE_SYNC.equals(action)) {
            // set the last sync time
            App.getAccountPreferences().setLastAutoSyncTime(System.currentTimeMillis());
            
            // start auto sync
            SyncService.startSyncs(false, true);
        }
        else if (WAKE_ENQUEUED_SYNC.equals(action)) {
            // start message sync
            SyncService.startMessageSync();
        }
    }

}
