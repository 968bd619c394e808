/*
 * Starts the permission screen through PermissionUtil and taps OK to get the system permission
 * request. It then grants the requested permissions and feeds the grant back to the screen. Last,
 * it checks that the screen finishes with RESULT_OK and that SyncService is among the services
 * started.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.PermissionUtil;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PermissionActivityTest extends AppTestBase {

  @Test
  public void asksForTheMissingPermissionsAndOnceGrantedStartsTheSyncs() {
    Application app = RuntimeEnvironment.getApplication();
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    // This return goes together with the caller starting the permission screen, whose intent is
    // then taken from the caller's shadow.
    assertEquals(-3, PermissionUtil.checkRequiredPermission(caller, true, 0));
    PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

    screen.findViewById(R.id.ok).performClick();
    // the system's request for the missing ones
    String[] requested = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
    // The system request must include READ_SMS, and the screen stays open while it waits for the
    // answer.
    assertTrue(java.util.Arrays.asList(requested).contains(Manifest.permission.READ_SMS));
    assertFalse(screen.isFinishing());

    shadowOf(app).grantPermissions(requested);
    // A new int array is all zeros, the value of PackageManager.PERMISSION_GRANTED, so every entry
    // reads as granted; the application-level grant comes first so a re-check also passes.
    screen.onRequestPermissionsResult(0, requested, new int[requested.length]);
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // among the services started since the app start
    boolean syncStarted = false;
    // getNextStartedService removes one intent per call, so the loop empties the queue, including
    // services from the app start, and the sync service may be anywhere in it.
    for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
      syncStarted |= SyncService.class.getName().equals(service.getComponent().getClassName());
    }
    assertTrue(syncStarted);
  }
}
