/*
 * Checks that C2DMWifiFixReceiver keeps a repeating heartbeat alarm only while the push connection
 * is up over Wi-Fi. A connect broadcast on mobile schedules none. One on Wi-Fi schedules an
 * RTC_WAKEUP alarm repeating every 5 * 60 * 1000 = 300000 ms. Firing that alarm makes the receiver
 * broadcast the heartbeat to the services package, and a disconnect broadcast removes the alarm.
 * The heartbeats helper narrows the shadow's alarm list to this receiver's alarms, so the app's
 * other alarms cannot upset the counts.
 */
package com.zenmevia.android.lib.net.c2dm;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class C2DMWifiFixReceiverTest extends AppTestBase {

  private static void broadcast(Context context, String action) {
    context.sendBroadcast(new Intent(action));
    // Idling the main looper delivers the broadcast, so the receiver has acted before the alarms
    // are checked.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The alarms that reach this receiver; the app schedules others of its own. */
  private static List<ShadowAlarmManager.ScheduledAlarm> heartbeats(ShadowAlarmManager alarms) {
    List<ShadowAlarmManager.ScheduledAlarm> heartbeats = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      // Alarms without a PendingIntent are skipped, and so are implicit intents, whose component
      // is null.
      ComponentName target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent();
      if (target != null && target.getClassName().equals(C2DMWifiFixReceiver.class.getName())) {
        heartbeats.add(alarm);
      }
    }
    return heartbeats;
  }

  @Test
  public void heartbeatRunsWhilePushIsConnectedOverWifi() {
    Application context = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    // On mobile data the connect event must not start a heartbeat.
    broadcast(context, "android.intent.action.GTALK_CONNECTED");
    assertTrue(heartbeats(alarms).isEmpty());

    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    broadcast(context, "android.intent.action.GTALK_CONNECTED");
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = heartbeats(alarms);
    assertEquals(1, scheduled.size());
    // A wakeup alarm keeps the heartbeat going while the device sleeps.
    assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
    assertEquals(5 * 60 * 1000, scheduled.get(0).getIntervalMs());

    // the alarm reaches the receiver, which sends the heartbeat to the push service
    alarms.fireAlarm(scheduled.get(0));
    shadowOf(Looper.getMainLooper()).idle();
    List<Intent> sent = shadowOf(context).getBroadcastIntents();
    // The heartbeat is the most recent broadcast; the earlier ones are the test's own connect
    // events.
    Intent heartbeat = sent.get(sent.size() - 1);
    assertEquals("com.google.android.intent.action.GTALK_HEARTBEAT", heartbeat.getAction());
    // The explicit package limits the heartbeat to the push service's process.
    assertEquals("com.google.android.gsf", heartbeat.getPackage());

    broadcast(context, "android.intent.action.GTALK_DISCONNECTED");
    // After a disconnect no heartbeat alarm for this receiver may remain.
    assertTrue(heartbeats(alarms).isEmpty());
  }
}
