/*
 * Checks how the push token reaches the server. The instance-id event, run on a host without Play
 * services, leaves no token. Setting a token on the account preferences then triggers the upload,
 * marks it successful and clears device-needs-update. When another device has taken the number on
 * the server, the upload fails and the update stays due.
 */
package com.zenmevia.android.lib.net.fcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FcmRegistrationServiceTest extends AppTestBase {

  @Test
  public void aNewPushIdReachesTheServer() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SyncTestHelper.registeredDevice();

    // Firebase tells the app its token changed; without Play services the host hands out none
    SyncTestHelper.run(FcmRegistrationService.class,
        new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(app, FcmRegistrationService.class));
    // Without a token from the host, the service stores nothing, so the id stays null.
    assertNull(App.getAccountPreferences().getC2dmId());

    // the token the service stores when the host has one
    App.getAccountPreferences().setC2dmId("fcm-token-1");
    SyncTestHelper.await(() -> App.getAccountPreferences().isPushC2dmIdSuccessful());
    assertFalse(App.getAccountPreferences().deviceNeedsUpdate());
  }

  @Test
  public void aDeviceTheServerDroppedKeepsItsUpdateDue() throws Exception {
    long msisdn = SyncTestHelper.registeredDevice();
    // another phone takes this one's place on the server
    new OtherDevice(msisdn, true);

    App.getAccountPreferences().setC2dmId("fcm-token-2");
    SyncTestHelper.await(() -> App.getAccountPreferences().deviceNeedsUpdate());
    // The failed upload must not be recorded as a success.
    assertFalse(App.getAccountPreferences().isPushC2dmIdSuccessful());
  }
}
