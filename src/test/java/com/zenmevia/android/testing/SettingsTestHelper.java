/*
 * Holds the shared steps of the settings, account and shop tests: a signed-in account whose
 * country has been worked out, an inbox opened through the splash screen, taps on drawer and
 * preference rows, and waiting for a line in the server log. openInbox makes the app the default
 * SMS package, grants permissions and ensures a device id before it builds the splash screen.
 * clickDrawerItem and openRow read the started intents the shadow records.
 */
package com.zenmevia.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.theme.adapter.BaseNavigationDrawerAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/**
 * What the settings, account and shop tests share: the inbox as the launcher opens it with its
 * drawer, and the server's tester path that sets a subscription.
 */
public final class SettingsTestHelper {

  private SettingsTestHelper() {
  }

  /**
   * A new account on stubs/server, signed in as the app's user with the country of its number
   * worked out, as a login leaves it (the products the app ships are per country).
   */
  public static long signInNewUser() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();
    // Called after the credentials are stored, since the account's country is derived from the
    // signed-in number.
    App.getAccountManager().initAccount();
    return msisdn;
  }

  /** The inbox of a signed-in default SMS app with a registered device, opened from the launcher. */
  public static ConversationListActivity openInbox() {
    Application app = RuntimeEnvironment.getApplication();
    // Makes the app count as the default SMS app before any screen checks this.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    grantPermissions();
    // -1 means no device is registered; an id that is already set, for example by SyncTestHelper,
    // is kept.
    if (App.getAccountPreferences().getDeviceId() == -1) {
      App.getAccountPreferences().setDeviceId(7);
    }
    // The splash screen receives the launcher's intent and starts the next screen.
    // getNextStartedActivity takes that intent off the shadow, and the inbox is built from it.
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    Intent intent = shadowOf(app).getNextStartedActivity();
    return Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();
  }

  /** The permissions the app asks for, as a user grants them. */
  public static void grantPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.SEND_SMS,
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** Taps the drawer row with the text and answers the screen it starts (null if none). */
  public static Intent clickDrawerItem(Activity activity, int textId) {
    // Items are matched by identifier against the text resource id, not by their displayed text.
    ListView drawer = activity.findViewById(R.id.drawerList);
    for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
      Object item = drawer.getAdapter().getItem(i);
      if (item instanceof BaseNavigationDrawerAdapter.Item
          && ((BaseNavigationDrawerAdapter.Item) item).getIdentifier() == textId) {
        assertTrue(drawer.performItemClick(null, i, i));
        // Null if the tap started no screen.
        return shadowOf(activity).getNextStartedActivity();
      }
    }
    throw new AssertionError(activity.getString(textId) + " is not in the drawer");
  }

  /** Taps the row with the title in the settings screen and opens the screen it starts. */
  public static Activity openRow(Activity activity, int titleId) throws Exception {
    // Drains earlier recorded starts so that the intent read after the tap belongs to this tap.
    while (shadowOf(activity).getNextStartedActivity() != null) {
      // only the screen this tap starts counts
    }
    PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
        .findFragmentById(com.zenmevia.android.theme.R.id.container)).getPreferenceScreen();
    for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      Preference preference = (Preference) screen.getRootAdapter().getItem(i);
      // String.valueOf turns a null title into "null", so a row without a title never matches.
      if (activity.getString(titleId).equals(String.valueOf(preference.getTitle()))) {
        // Only the position matters to the preference screen's click handling; the view arguments
        // stay null.
        screen.onItemClick(null, null, i, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started screen's class is loaded by name and built with its own intent; the tap must
        // start a screen.
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
            started).setup().get();
      }
    }
    throw new AssertionError(activity.getString(titleId) + " is not shown");
  }

  /**
   * Waits until stubs/server's log (target/server.log, kept by LocalServer) has a line with the
   * text: what the server only logs, such as feedback, is seen there.
   */
  public static void awaitServerLog(String text) throws Exception {
    // A path relative to the working directory.
    File log = new File("target/server.log");
    // 100 rounds of 100 ms, about ten seconds; each round rereads the whole file.
    for (int i = 0; i < 100; i++) {
      if (log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text)) {
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the server did not log " + text);
  }
}
