/*
 * Checks the screen shown after registration, where the user replaces the generated password. The
 * first test signs in a fresh user and has a too-short password refused on the device. It then
 * saves a valid one on the server and follows the launcher intent and, once the controller
 * destroys the screen, the device creation that starts. The second test installs a fake plugin
 * package and opens the inbox twice, to show that the plugin's settings open only the first time.
 * startedPreferences empties the application's queue of started activities, so each call sees only
 * the starts made since the one before.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.net.api.UserEndpoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class RegistrationSuccessfulActivityTest extends AppTestBase {

  @Test
  public void theNewPasswordIsSetAndTheInboxOpensWithThePhoneRegistered() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // signed in with the generated password, as the registration leaves it
    long msisdn = ScreenHelper.signInNewUser();
    // Passing false for hide_password_change keeps the new password field in use.
    ActivityController<RegistrationSuccessfulActivity> controller = Robolectric.buildActivity(RegistrationSuccessfulActivity.class,
        new Intent(app, RegistrationSuccessfulActivity.class).putExtra("hide_password_change", false)).setup();
    RegistrationSuccessfulActivity screen = controller.get();
    EditText password = screen.findViewById(R.id.passwordNew);

    // A three-letter password fails the format check on the device, so the alert is there without
    // waiting.
    password.setText("abc");
    screen.findViewById(R.id.ok).performClick();
    assertEquals(app.getString(R.string.alert_password_format_wrong_text), ScreenHelper.latestAlertMessage());

    password.setText("mine2024");
    screen.findViewById(R.id.ok).performClick();
    // Saving goes to the server, so the test waits for the screen to finish.
    ScreenHelper.idleUntil(screen::isFinishing);
    assertEquals("mine2024", App.getAccountPreferences().getPassword());
    // The server accepts the new password for the same number.
    assertEquals(0, UserEndpoint.login(msisdn, "mine2024").getErrorCode());
    // no product tour pages: straight to the inbox (through the launcher), which leaves the device
    // to this screen
    Intent inbox = shadowOf(app).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), inbox.getComponent().getClassName());
    // The launcher gets no_device_create, which leaves device creation to this screen's teardown.
    assertTrue(inbox.getBooleanExtra("no_device_create", false));

    controller.destroy();
    // The device creation start is looked for after the screen is destroyed, where it is queued
    // with force set.
    Intent createDevice = shadowOf(app).getNextStartedActivity();
    assertEquals(CreateDeviceActivity.class.getName(), createDevice.getComponent().getClassName());
    assertTrue(createDevice.getBooleanExtra("force", false));
    // Teardown also leaves the welcome message inserted and no password change pending.
    assertTrue(App.getAccountPreferences().isWelcomeMessageInserted());
    assertFalse(App.getAccountPreferences().isPasswordChangeNecessary());
  }

  @Test
  public void theInboxOpensTheEvernotePluginsSettingsOnceWhenThePluginIsInstalled() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ScreenHelper.signInNewUser();
    // Both flags are cleared before the launcher runs, and the launcher then goes straight to the
    // inbox.
    App.getAccountPreferences().setFirstStart(false);
    App.getAccountPreferences().setShowDefaultAppScreen(false);
    // A package with the plugin's name is registered with the package manager, so the app finds
    // the plugin installed.
    PackageInfo plugin = new PackageInfo();
    plugin.packageName = "com.zenmevia.android.sms.plugin.evernote";
    plugin.applicationInfo = new ApplicationInfo();
    plugin.applicationInfo.packageName = plugin.packageName;
    shadowOf(app.getPackageManager()).installPackage(plugin);
    RegistrationSuccessfulActivity screen = Robolectric.buildActivity(RegistrationSuccessfulActivity.class,
        new Intent(app, RegistrationSuccessfulActivity.class)).setup().get();
    ((EditText) screen.findViewById(R.id.passwordNew)).setText("mine2024");
    screen.findViewById(R.id.ok).performClick();
    ScreenHelper.idleUntil(screen::isFinishing);

    // the launcher hands the summary's extras on to the inbox
    Robolectric.buildActivity(SplashActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    Intent inbox = shadowOf(app).getNextStartedActivity();
    assertEquals(ConversationListActivity.class.getName(), inbox.getComponent().getClassName());
    // The first inbox start opens the settings with the plugin settings flag set.
    Robolectric.buildActivity(ConversationListActivity.class, inbox).setup();
    Intent settings = startedPreferences();
    assertTrue(settings.getBooleanExtra("open_evernote_settings", false));

    // A second inbox built from the same intent starts no settings screen, so the settings open
    // only once.
    Robolectric.buildActivity(ConversationListActivity.class, inbox).setup();
    assertNull(startedPreferences());
  }

  /** The settings screen among the screens the inbox started (it also asks for permissions). */
  private static Intent startedPreferences() {
    // Loops until getNextStartedActivity returns null, so the queue is empty afterwards. If
    // several settings starts are queued the last one is returned, and if there are none the
    // result is null.
    Intent preferences = null;
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      if (PreferencesActivity.class.getName().equals(started.getComponent().getClassName())) {
        preferences = started;
      }
    }
    return preferences;
  }
}
