/*
 * Round-trips the signature setting between phone and server. A value set on the send/receive
 * settings screen must appear on the server. A value changed there by another client must land in
 * the account preferences when the phone registers again through UserCreateDeviceTask.
 */
package com.zenmevia.android.lib.net.api;

import android.app.Activity;
import android.app.Application;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UserSettingsTaskTest extends AppTestBase {

  @Test
  public void theSignatureIsKeptOnTheServerAndComesBackWhenTheDeviceRegisters() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    long msisdn = SyncTestHelper.registeredDevice();
    // Waits until the registration's push has succeeded, so the settings change is sent for a
    // device the server already has.
    SyncTestHelper.await(() -> App.getAccountPreferences().isLastPushSuccessful());
    OtherDevice web = new OtherDevice(msisdn, false);

    // the user sets a signature in the settings
    Activity activity = Robolectric.buildActivity(PreferencesActivity.class,
        App.getIntentPreferences(app, R.xml.preferences_send_receive)).setup().get();
    // The preference screen is the fragment in the theme's container; setting the text on the
    // EditTextPreference takes the same path as a user's edit.
    PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager()
        .findFragmentById(com.zenmevia.android.theme.R.id.container);
    ((EditTextPreference) settings.findPreference("signature")).setText("Sent from my phone");
    // The server is polled through the other client until the new value shows up.
    SyncTestHelper.await(() -> "Sent from my phone".equals(signatureOnServer(web)));

    // changed on the web, it reaches the phone when the phone registers again
    web.call("/user/setting/set", new JSONObject().put("signature", "Greetings from the web"));
    // The task runs in the background; the await below polls until its result has reached the
    // account preferences.
    new UserCreateDeviceTask(app, true, false).execute();
    SyncTestHelper.await(() -> "Greetings from the web".equals(App.getAccountPreferences().getSignature()));
  }

  /**
   * With optString's null fallback, a missing signature gives null instead of an empty string, so
   * the await keeps polling rather than matching by accident.
   */
  private static String signatureOnServer(OtherDevice web) throws Exception {
    return web.call("/user/setting/get", new JSONObject()).optString("signature", null);
  }
}
