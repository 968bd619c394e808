/*
 * Checks the activation screen's number step: a number with no account goes on to verification, a
 * malformed number is refused on the spot, and a number that already has an account goes to the
 * login screen. The helper builds the screen, types a national number and clicks OK, and the tests
 * wait for the started-for-result intent because the account lookup runs against the local server.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.LocalServer;
import com.zenmevia.android.testing.RegistrationHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ActivationActivityTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Each test needs the local server running and the permissions registration asks for.
   */
  @Before
  public void setUp() throws Exception {
    LocalServer.ensureStarted();
    RegistrationHelper.grantRequiredPermissions();
  }

  /**
   * Starts the screen, types the number without country prefix and clicks OK; the result has to be
   * read from the returned activity.
   */
  private ActivationActivity activate(String nationalNumber) {
    // as the welcome screen's number button starts it
    ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class,
        new Intent(app, ActivationActivity.class)).setup().get();
    RegistrationHelper.enterNumber(activation, nationalNumber);
    activation.findViewById(R.id.ok).performClick();
    return activation;
  }

  @Test
  public void aNumberWithoutAccountGoesOnToItsVerification() throws Exception {
    // A fresh number, so the server has no account for it.
    String number = RegistrationHelper.newNationalNumber();
    ActivationActivity activation = activate(number);

    // Waits for the server's answer, which is what starts the next screen.
    ScreenHelper.idleUntil(() -> shadowOf(activation).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult verify = shadowOf(activation).getNextStartedActivityForResult();
    assertEquals(MsisdnVerifyActivity.class.getName(), verify.intent.getComponent().getClassName());
    // The activation prefixes "+43" to the national number before handing it on.
    assertEquals("+43" + number, verify.intent.getStringExtra("msisdn"));
    // The default is true, so false here means the extra was really set to false.
    assertFalse(verify.intent.getBooleanExtra("secure", true));
    // No welcome message is stored while verification is still pending.
    assertFalse(App.getAccountPreferences().isWelcomeMessageInserted());
  }

  @Test
  public void aNumberWithAccountGoesToLoginAndAMalformedOneIsRefused() throws Exception {
    // "12" fails the format check before any request, so the alert is already there without
    // idling.
    ActivationActivity malformed = activate("12");
    assertEquals(app.getString(R.string.alert_msisdn_format_wrong_text), ScreenHelper.latestAlertMessage());
    // A refused number starts nothing.
    assertNull(shadowOf(malformed).getNextStartedActivityForResult());

    String existing = I18n.normalizeMsisdn(ScreenHelper.newUser());
    // The normalized number starts with "+43", so substring(3) leaves the national part, for
    // example "+436991234567" gives "6991234567".
    ActivationActivity activation = activate(existing.substring(3));
    ScreenHelper.idleUntil(() -> shadowOf(activation).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult login = shadowOf(activation).getNextStartedActivityForResult();
    assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    // The request code the activation uses for the login screen.
    assertEquals(101, login.requestCode);
    // the login screen reads the number from the account
    assertEquals(existing, App.getAccountPreferences().getMsisdn());
    // The number is stored without a password, which the login step will supply.
    assertNull(App.getAccountPreferences().getPassword());
  }
}
