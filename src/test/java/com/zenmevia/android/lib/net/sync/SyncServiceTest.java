/*
 * Checks that the initial-sync-complete flag is set only once the call sync has run after the
 * other syncs. Registering a device queues SyncService intents. The loop drains every queued
 * service start and splits the SyncService ones by action into call syncs and the rest. It runs
 * the rest first and checks that the flag is still unset, then runs the single call sync and
 * checks that the flag is now set.
 */
package com.zenmevia.android.lib.net.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.SyncTestHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

public class SyncServiceTest extends AppTestBase {

  @Test
  public void theInitialSyncIsReportedOnceMessagesContactsAndCallsAreSynced() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    SyncTestHelper.registeredDevice();
    // the syncs the device registration started, the call sync (the call log is on) kept back
    List<Intent> calls = new ArrayList<>();
    List<Intent> others = new ArrayList<>();
    // Draining consumes every started service; starts of other classes are dropped and never run.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
        ("com.zenmevia.android.lib.CALL_SYNC".equals(intent.getAction()) ? calls : others).add(intent);
      }
    }
    for (Intent intent : others) {
      SyncTestHelper.run(SyncService.class, intent);
    }
    assertFalse(App.getAccountPreferences().isInitialSyncCompleteFlagSynced());

    // Exactly one call sync must have been queued for the final step to test the right intent.
    assertEquals(1, calls.size());
    SyncTestHelper.run(SyncService.class, calls.get(0));
    assertTrue(App.getAccountPreferences().isInitialSyncCompleteFlagSynced());
  }
}
