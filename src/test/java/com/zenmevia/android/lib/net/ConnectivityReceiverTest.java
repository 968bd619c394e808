/*
 * Checks that a message sync requested while offline is kept pending and runs once connectivity
 * returns. Another device on the same number puts a message on the server. The active network is
 * removed, so startMessageSync can only record a pending sync. Then the saved network is restored
 * and CONNECTIVITY_ACTION is broadcast. The next SyncService run must clear the pending sync and
 * bring the server's message into the local sync provider.
 */
package com.zenmevia.android.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.provider.MessageSyncProvider;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

public class ConnectivityReceiverTest extends AppTestBase {

  @Test
  public void backOnlineTheSyncThatWaitedRuns() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    long msisdn = SyncTestHelper.registeredDevice();
    // Runs the SyncService start that registration queued, before the other device posts, so the
    // message that follows is new to the phone.
    SyncTestHelper.runStarted(SyncService.class);
    new OtherDevice(msisdn, false).sync("/user/message/sync", new JSONObject().put("operation", 1)
        .put("address", "+436641234567").put("message", "Sent while offline").put("incoming", true)
        .put("read", false).put("status", 0).put("origin", 0).put("dateSent", System.currentTimeMillis()));

    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The original network info is kept so that exactly the same network can be put back later.
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // With no active network, the requested sync cannot reach the server; the run that follows
    // leaves it recorded as pending.
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    SyncTestHelper.runStarted(SyncService.class);
    assertTrue(App.getAccountPreferences().getPendingMessageSync() != null);

    // the system tells the app that the network is back
    shadowOf(connectivity).setActiveNetworkInfo(network);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
    SyncTestHelper.await(() -> true);
    SyncTestHelper.runStarted(SyncService.class);

    // A null pending sync shows that the waiting sync was consumed, not just left in place.
    assertEquals(null, App.getAccountPreferences().getPendingMessageSync());
    // Exactly one row with that body means the message arrived and was not stored twice.
    try (Cursor synced = app.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), null,
        "body = ?", new String[] {"Sent while offline"}, null)) {
      assertEquals(1, synced.getCount());
    }
  }
}
