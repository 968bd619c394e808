/*
 * Runs CreateDeviceActivity against the test server. The createDevice helper calls the static
 * entry point and builds the activity start it records. For a new account, the screen must finish
 * with a device id stored that the server accepts, the stored signature must reach the server's
 * settings, and a SyncService start must be recorded. When the account already has another phone,
 * the screen asks first and stores nothing until the user agrees. It then stores a new id, and the
 * server answers 105 for the old phone.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.RegistrationHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.UserDeviceEndpoint;
import com.zenmevia.android.lib.net.api.UserSettingEndpoint;
import com.zenmevia.android.lib.net.sync.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registering the phone as the account's device, as the login and the registration start it. */
public class DeviceRegistrationTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  private CreateDeviceActivity createDevice(boolean force) {
    // The static entry point only records an activity start; building the activity from that
    // intent runs the screen.
    CreateDeviceActivity.createDevice(app, force);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(CreateDeviceActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(CreateDeviceActivity.class, intent).setup().get();
  }

  @Test
  public void thePhoneGetsItsDeviceIdPushesTheSettingsAndStartsTheSyncs() throws Exception {
    RegistrationHelper.grantRequiredPermissions();
    ScreenHelper.signInNewUser();
    App.getAccountPreferences().setSignature("Sent from my phone", false);

    CreateDeviceActivity screen = createDevice(false);
    // Registration runs asynchronously, so the test waits until the screen finishes itself.
    ScreenHelper.idleUntil(screen::isFinishing);

    int deviceId = App.getAccountPreferences().getDeviceId();
    // -1 is the stored value while no device exists, as the second test also checks before the
    // user answers.
    assertNotEquals(-1, deviceId);
    // Error code 0 from updateDevice shows the server knows the new id.
    assertEquals(0, UserDeviceEndpoint.updateDevice(deviceId, null).getErrorCode());
    ScreenHelper.idleUntil(() -> "Sent from my phone".equals(UserSettingEndpoint.getSettings().getSignature()));
    boolean syncStarted = false;
    // Drains every recorded service start, since other services may be started before or after
    // SyncService.
    for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
      syncStarted |= SyncService.class.getName().equals(service.getComponent().getClassName());
    }
    assertTrue(syncStarted);
  }

  @Test
  public void anotherPhoneOfTheAccountIsReplacedOnlyWhenTheUserAgrees() throws Exception {
    ScreenHelper.signInNewUser();
    // A device is registered directly at the server, so the account already has a phone when the
    // screen runs.
    int otherPhone = UserDeviceEndpoint.createDevice(null, false, -1).getDeviceId();

    // 106: the account has a phone; the user is asked
    CreateDeviceActivity screen = createDevice(false);
    // The test waits for the question dialog's text before answering it.
    ScreenHelper.idleUntil(() -> app.getString(R.string.create_device_text).equals(ScreenHelper.latestAlertMessage()));
    assertEquals(-1, App.getAccountPreferences().getDeviceId());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    ScreenHelper.idleUntil(screen::isFinishing);
    int deviceId = App.getAccountPreferences().getDeviceId();
    assertNotEquals(-1, deviceId);
    // The stored id must be a new device, not the other phone's id reused.
    assertNotEquals(otherPhone, deviceId);
    // the server no longer knows the other phone
    assertEquals(105, UserDeviceEndpoint.updateDevice(otherPhone, null).getErrorCode());
  }
}
