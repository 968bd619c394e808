/*
 * Tests the automatic sync triggers: the repeating WAKE_SYNC alarm and the power-connected
 * broadcast. The first test puts a message on the server from another device, fires the alarm's
 * PendingIntent by hand, and checks that one SyncService start brought the message into the sync
 * table. The second test moves the stored last auto sync time to show that plugging in syncs only
 * once the interval has passed. startedSyncs drains the recorded service starts, so each count
 * covers only the starts since the previous call.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.provider.MessageSyncProvider;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTelephony;

import java.util.List;

public class WakeReceiverTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void theSyncAlarmBringsTheServersMessages() throws Exception {
    // The app is made the default SMS package, as in the message sync tests, before the server's
    // message is synced down.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    long msisdn = SyncTestHelper.registeredDevice();
    SyncTestHelper.runStarted(SyncService.class);
    // The other device puts one incoming, unread message on the server, in the same form as
    // MessageSyncActionTest's message helper.
    new OtherDevice(msisdn, false).sync("/user/message/sync", new JSONObject().put("operation", 1)
        .put("address", "+436641234567").put("message", "While the phone slept").put("incoming", true)
        .put("read", false).put("status", 0).put("origin", 0).put("dateSent", System.currentTimeMillis()));

    // the alarm the app's start set, every auto_sync_interval minutes
    ScheduledAlarm wake = null;
    // The wake alarm is found by its saved intent's action; the last match wins, and with none the
    // next line throws on null.
    for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if ("com.zenmevia.android.lib.WAKE_SYNC".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        wake = alarm;
      }
    }
    // 60 * 60 * 1000 ms is one hour, the repeat interval expected for the alarm.
    assertEquals(60 * 60 * 1000, wake.getIntervalMs());
    // Sending the alarm's PendingIntent directly stands in for the alarm going off.
    wake.operation.send();
    SyncTestHelper.await(() -> true);

    // Exactly one SyncService start follows the alarm, and running it syncs the message down.
    assertEquals(1, SyncTestHelper.runStarted(SyncService.class).size());
    try (Cursor synced = app.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), null,
        "body = ?", new String[] {"While the phone slept"}, null)) {
      assertEquals(1, synced.getCount());
    }
  }

  @Test
  public void powerConnectedSyncsAtMostOncePerInterval() throws Exception {
    SyncTestHelper.registeredDevice();
    // The syncs started by registration are run here first, so the later counts only see starts
    // caused by plugging in.
    SyncTestHelper.runStarted(SyncService.class);

    // the interval is counted from the first time the phone is plugged in
    app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    SyncTestHelper.await(() -> true);
    assertEquals(0, startedSyncs().size());
    // plugged in again an interval later, it syncs; at once again, it does not
    App.getAccountPreferences().setLastAutoSyncTime(System.currentTimeMillis() - 61 * 60 * 1000);
    app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    SyncTestHelper.await(() -> true);
    // The due plug-in starts at least three SyncService runs.
    assertTrue(startedSyncs().size() >= 3);
    app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    SyncTestHelper.await(() -> true);
    // Plugged in again right away, the interval has not passed, and no sync starts.
    assertEquals(0, startedSyncs().size());
  }

  /** The sync service starts since the last call, taken from the host's record. */
  private List<Intent> startedSyncs() {
    List<Intent> started = new java.util.ArrayList<>();
    // Takes each next started service until none is left, keeping only SyncService starts; other
    // starts are consumed and dropped.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
        started.add(intent);
      }
    }
    return started;
  }
}
