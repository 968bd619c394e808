package com.zenmevia.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountManager;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateDeviceActivityTest {

  @After
  public void clearFirebase() {
    FirebaseApp.clearInstancesForTest();
  }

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
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
