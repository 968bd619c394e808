package com.zenmevia.android.lib.net.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

// The app class is not in the build yet; a plain Application hosts the manifest's receiver until it is.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class C2DMWifiFixReceiverTest {

  private static void broadcast(Context context, String action) {
    context.sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void heartbeatRunsWhilePushIsConnectedOverWifi() {
    Application context = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    broadcast(context, "android.intent.action.GTALK_CONNECTED");
    assertTrue(alarms.getScheduledAlarms().isEmpty());

    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    broadcast(context, "android.intent.action.GTALK_CONNECTED");
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    assertEquals(1, scheduled.size());
    assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
    assertEquals(5 * 60 * 1000, scheduled.get(0).getIntervalMs());

    // the alarm reaches the receiver, which sends the heartbeat to the push service
    alarms.fireAlarm(scheduled.get(0));
    shadowOf(Looper.getMainLooper()).idle();
    List<Intent> sent = shadowOf(context).getBroadcastIntents();
    Intent heartbeat = sent.get(sent.size() - 1);
    assertEquals("com.google.android.intent.action.GTALK_HEARTBEAT", heartbeat.getAction());
    assertEquals("com.google.android.gsf", heartbeat.getPackage());

    broadcast(context, "android.intent.action.GTALK_DISCONNECTED");
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
