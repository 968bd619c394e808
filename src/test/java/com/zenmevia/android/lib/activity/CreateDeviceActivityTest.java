/*
 * Checks AccountManager.invalidateDeviceId with force set: it starts nothing while no MSISDN and
 * password are stored. Once an account with a device id exists, it starts CreateDeviceActivity in
 * a new task with force true.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountManager;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CreateDeviceActivityTest extends AppTestBase {

  @Test
  public void aDroppedDeviceIdRegistersThePhoneAgainOnlyForAnAccount() {
    Application app = RuntimeEnvironment.getApplication();

    // without credentials there is nothing to register
    AccountManager.invalidateDeviceId(app, true);
    assertNull(shadowOf(app).getNextStartedActivity());

    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    App.getAccountPreferences().setDeviceId(7);
    // as the syncs do when the server no longer knows the device (105)
    AccountManager.invalidateDeviceId(app, true);

    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(CreateDeviceActivity.class.getName(), intent.getComponent().getClassName());
    assertTrue(intent.getBooleanExtra("force", false));
    // A start from the application context rather than an activity needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
