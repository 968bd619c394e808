/*
 * Checks that a signature typed in the send/receive settings appears as the preference's summary
 * and is then stored in the signed-in user's server settings. The screen is reached through the
 * inbox drawer, the value is set on the EditTextPreference, and the test waits for the server's
 * copy to change.
 */
package com.zenmevia.android.lib.activity.preference;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.UserSettingEndpoint;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignaturePreferenceTest extends AppTestBase {

  @Test
  public void aSignatureEnteredInTheSettingsIsShownAndKeptOnTheServer() throws Exception {
    // The server keeps the signature per account, so a signed-in user is required.
    ScreenHelper.signInNewUser();
    Activity settings = Robolectric.buildActivity(PreferencesActivity.class,
        SettingsTestHelper.clickDrawerItem(SettingsTestHelper.openInbox(), R.string.navigation_drawer_item_send_receive)).setup().get();
    PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
        .findFragmentById(com.zenmevia.android.theme.R.id.container);
    EditTextPreference signature = (EditTextPreference) fragment.findPreference("signature");
    // With no signature stored, the summary shows the empty-signature text.
    assertEquals(settings.getString(R.string.preference_signature_summary_empty), signature.getSummary().toString());

    // what the preference's dialog stores on OK
    signature.setText("Sent from my phone");

    // The summary follows the new text at once.
    assertEquals("Sent from my phone", signature.getSummary().toString());
    // The server update happens in the background, so the user settings are polled until they hold
    // the new signature.
    ScreenHelper.idleUntil(() -> "Sent from my phone".equals(UserSettingEndpoint.getSettings().getSignature()));
  }
}
