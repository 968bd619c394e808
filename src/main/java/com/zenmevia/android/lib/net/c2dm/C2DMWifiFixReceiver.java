/*
 * Keeps a periodic heartbeat going while the device is on Wi-Fi. When a GTALK_CONNECTED broadcast
 * arrives and the active network is a connected Wi-Fi network, it schedules a repeating wake-up
 * alarm. The alarm's intent targets this same receiver and carries no action. Each alarm delivery
 * therefore takes the null-action branch and broadcasts GTALK_HEARTBEAT to the
 * com.google.android.gsf package. GTALK_DISCONNECTED cancels the alarm.
 */
package com.zenmevia.android.lib.net.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class C2DMWifiFixReceiver extends BroadcastReceiver {

    /**
     * 5 × 60 × 1000 = 300000 ms (five minutes), used as both the first delay and the repeat
     * period.
     */
    public static final long HEARTBEAT_INTERVAL = 5 * 60 * 1000;
    public static final int ALARM_REQUEST_CODDE = 9676;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the alarm's own intent reaches this branch, because it is built from a component
        // with no action.
        if(intent.getAction() == null) {
            // trigger heartbeat
            try {
                Intent _intent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
                _intent.setPackage("com.google.android.gsf");
                context.sendBroadcast(_intent);
            }
            catch(Exception e) {
            }
        }
        else if(intent.getAction().equals("android.intent.action.GTALK_CONNECTED")) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info != null) {
                if(info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                    // The request code and component must match those at the cancel site, so that
                    // cancel() finds this alarm.
                    PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODDE, new Intent(context, C2DMWifiFixReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // Re-scheduling with an equal PendingIntent replaces the earlier alarm instead
                    // of adding another.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, sender);
                }
            }
        }
        else if(intent.getAction().equals("android.intent.action.GTALK_DISCONNECTED")) {
            PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODDE, new Intent(context, C2DMWifiFixReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        }
    }

}
