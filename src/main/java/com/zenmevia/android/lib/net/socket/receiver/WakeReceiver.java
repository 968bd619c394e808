/*
 * Schedules and handles the wake-up broadcasts that drive message sync and socket reconnects.
 * Static helpers set or cancel AlarmManager alarms whose PendingIntents target this receiver with
 * the WAKE_SYNC or WAKE_ENQUEUED_SYNC action, and they start or cancel the socket connection job.
 * onReceive then dispatches on the action to the SyncManager injected through
 * DaggerBroadcastReceiver. The static enqueuedSyncTime is shared between enqueueSync and the
 * WAKE_ENQUEUED_SYNC handler so that only the earliest pending one-shot alarm is kept. Both
 * intervals are read from resources once, when the class loads.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.socket.SocketConnectionJobService;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.util.SubscriptionUtil;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class WakeReceiver extends DaggerBroadcastReceiver {

    /**
     * The resource is read as minutes and converted to milliseconds, so a value of 60 gives
     * 3,600,000 ms.
     */
    private static final long WAKE_INTERVAL_SYNC = App.getContext().getResources().getInteger(R.integer.auto_sync_interval) * 60 * 1000;

    /**
     * The resource is read as seconds and converted to milliseconds.
     */
    private static final int KEEPALIVE_TIME = App.getContext().getResources().getInteger(R.integer.sse_connection_keepalive_time_alarm) * 1000;

    private static Logger logger = Logger.getLogger(WakeReceiver.class);

    /**
     * Long.MAX_VALUE means no enqueued alarm is pending, so any real trigger time compares as
     * earlier.
     */
    private static long enqueuedSyncTime = Long.MAX_VALUE;

    @Inject
    SyncManager syncManager;

    public static void enqueueSync() {
        if (logger.isDebugEnabled()) {
            logger.debug("enqueuing sync");
        }

        long alarm = System.currentTimeMillis() + 5 * 60 * 1000;
        // Arms an alarm only if it would fire sooner than the one already pending, so repeated
        // calls never postpone it. For example, a call at T sets T+5min, and a call at T+1min
        // computes T+6min, which is not earlier, so nothing changes.
        if (alarm < enqueuedSyncTime) {
            enqueuedSyncTime = alarm;

            AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);

            Intent enqueuedSyncReceiverIntent = new Intent(App.getContext(), WakeReceiver.class);
            enqueuedSyncReceiverIntent.setAction("com.zenmevia.android.lib.WAKE_ENQUEUED_SYNC");

            // The action, target component and request code identify this PendingIntent, so
            // setting it again replaces the earlier alarm, and it stays separate from the
            // WAKE_SYNC one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(App.getContext(), 0, enqueuedSyncReceiverIntent, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarm, alarmIntent);
        }
    }

    /**
     * Starts the periodic socket reconnect (the socket connection job) while cloud services are
     * used.
     */
    public static void startSocketAlarmManager() {
        // The socket job is scheduled only when cloud services are enabled.
        if (App.getAccountPreferences().useCloudServices()) {
            SocketConnectionJobService.schedule(App.getContext());
        }
    }

    public static void stopSocketAlarmManager() {
        JobScheduler jobScheduler = (JobScheduler) App.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 9010 is the id SocketConnectionJobService schedules under
        jobScheduler.cancel(9010);
    }

    /** Starts alarm manager which triggers sync in periodic intervals */
    public static void startSyncAlarmManager() {
        if (logger.isDebugEnabled()) {
            logger.debug("starting sync alarm manager");
        }

        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);

        AccountPreferences prefs = App.getAccountPreferences();
        long lastMessageSync = prefs.getLastMessageSyncTime();
        if (lastMessageSync <= 0) {
            lastMessageSync = System.currentTimeMillis();
        }
        // The first alarm is anchored one interval after the last message sync, or one interval
        // from now if none has been recorded. An anchor that already lies in the past makes
        // AlarmManager fire right away.
        long triggerAt = lastMessageSync + WAKE_INTERVAL_SYNC;

        Intent syncReceiverIntent = new Intent(App.getContext(), WakeReceiver.class);
        syncReceiverIntent.setAction("com.zenmevia.android.lib.WAKE_SYNC");

        // stopSyncAlarmManager must rebuild a matching intent with the same component and action
        // so that its cancel finds this PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(App.getContext(), 0, syncReceiverIntent, 0);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, WAKE_INTERVAL_SYNC, alarmIntent);
    }

    public static void stopSyncAlarmManager() {
        if (logger.isDebugEnabled()) {
            logger.debug("stopping sync alarm manager");
        }

        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);

        Intent syncReceiverIntent = new Intent(App.getContext(), WakeReceiver.class);
        syncReceiverIntent.setAction("com.zenmevia.android.lib.WAKE_SYNC");

        PendingIntent alarmIntent = PendingIntent.getBroadcast(App.getContext(), 0, syncReceiverIntent, 0);
        alarmManager.cancel(alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (logger.isDebugEnabled()) {
            logger.debug("received wake intent: " + action);
        }

        if ("com.zenmevia.android.lib.WAKE_SYNC".equals(action)) {
            AccountPreferences prefs = App.getAccountPreferences();
            // Syncs only if more than the interval minus one hour has passed since the last
            // message sync, so an inexact alarm that arrives a little early still syncs. With a
            // 24h interval, the sync runs after 23h.
            if ((System.currentTimeMillis() - prefs.getLastMessageSyncTime()) > WAKE_INTERVAL_SYNC - 60 * 60 * 1000) {
                syncManager.startMessageSync();
            }
            else {
                // Otherwise the repeating alarm is re-anchored to the last sync time plus one
                // interval by cancelling it and starting it again.
                stopSyncAlarmManager();
                startSyncAlarmManager();
            }
            // The subscription update runs on every WAKE_SYNC, whichever branch was taken.
            SubscriptionUtil.getInstance().updateSubscription();
        }
        else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            AccountPreferences prefs = App.getAccountPreferences();
            // Plugging in triggers the full syncs and a socket start at most once per interval.
            // This is measured against the separate auto-sync timestamp, not the message-sync one.
            if ((System.currentTimeMillis() - prefs.getLastAutoSyncTime()) > WAKE_INTERVAL_SYNC) {
                syncManager.startSyncs(false, true);
                SocketConnectionService.start(KEEPALIVE_TIME, false);
                prefs.setLastAutoSyncTime(System.currentTimeMillis());
            }
        }
        else if ("com.zenmevia.android.lib.WAKE_ENQUEUED_SYNC".equals(action)) {
            // Clearing the marker before syncing lets the next enqueueSync call arm a new alarm.
            enqueuedSyncTime = Long.MAX_VALUE;
            syncManager.startMessageSync();
        }
    }
}
