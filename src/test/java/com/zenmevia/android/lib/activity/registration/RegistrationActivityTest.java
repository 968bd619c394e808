/*
 * Runs the phone number activation end to end against the local server. activate types a national
 * number into ActivationActivity, presses OK and returns the verification request, and
 * RegistrationHelper completes it with an SMS to the number itself. One test checks that a
 * verified new number gets an account with a generated password and opens the registration
 * summary. The other creates an account for the number while verification is under way, and checks
 * that the screen points to the login and reports a cancel.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.LocalServer;
import com.zenmevia.android.testing.RegistrationHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationActivityTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // Both tests reach the server, so it is started and the permissions granted before any screen
    // is built.
    LocalServer.ensureStarted();
    RegistrationHelper.grantRequiredPermissions();
  }

  /** The phone number activation up to the verification screen it starts. */
  private ShadowActivity.IntentForResult activate(ActivationActivity activation, String nationalNumber) throws Exception {
    RegistrationHelper.enterNumber(activation, nationalNumber);
    activation.findViewById(R.id.ok).performClick();
    // Activation asks the server before it starts verification, so the request is polled for
    // rather than read at once.
    ScreenHelper.idleUntil(() -> shadowOf(activation).peekNextStartedActivityForResult() != null);
    return shadowOf(activation).getNextStartedActivityForResult();
  }

  @Test
  public void aVerifiedNewNumberGetsAnAccountAndTheRegistrationSummary() throws Exception {
    ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    String number = RegistrationHelper.newNationalNumber();
    // activate runs first, and its request is handed to the helper, which answers on the
    // activation screen.
    RegistrationHelper.verifyBySmsToSelf(activation, activate(activation, number));

    ScreenHelper.idleUntil(activation::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
    // The summary is started from the application, not from the activation, so its intent is read
    // from the application's queue.
    Intent summary = shadowOf(app).getNextStartedActivity();
    assertEquals(RegistrationSuccessfulActivity.class.getName(), summary.getComponent().getClassName());
    // With a default of true, this passes only when the extra is present and false, so the summary
    // offers the password change.
    assertFalse(summary.getBooleanExtra("hide_password_change", true));
    assertEquals(app.getString(R.string.info_account_created_text), ShadowToast.getTextOfLatestToast());
    // the account with its generated password, which the app is signed in with
    String password = App.getAccountPreferences().getPassword();
    assertEquals("+43" + number, App.getAccountPreferences().getMsisdn());
    // Eight lowercase letters or digits, for example abc12345.
    assertTrue(password.matches("[a-z0-9]{8}"));
    assertTrue(App.getApiAuthHandler().isAuthenticated());
    // The server accepts the stored number, normalized for the API, together with that password.
    assertEquals(0, UserEndpoint.login(I18n.normalizeMsisdnApi("+43" + number), password).getErrorCode());
  }

  @Test
  public void aNumberRegisteredMeanwhileLeadsToTheLogin() throws Exception {
    ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    String number = RegistrationHelper.newNationalNumber();
    ShadowActivity.IntentForResult verifyRequest = activate(activation, number);
    // while the number is verified, an account is made for it elsewhere
    UserEndpoint.create(I18n.normalizeMsisdnApi("+43" + number), ScreenHelper.PASSWORD, 0);
    RegistrationHelper.verifyBySmsToSelf(activation, verifyRequest);

    // The refusal arrives after the server answers, so the test polls for any alert before it
    // checks the text.
    ScreenHelper.idleUntil(() -> ScreenHelper.latestAlertMessage() != null);
    assertEquals(app.getString(R.string.alert_msisdn_already_exists_text), ScreenHelper.latestAlertMessage());
    // Dismissing the alert is what moves things on; idling runs its handler, which starts the
    // login and finishes the activation.
    ShadowDialog.getLatestDialog().dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activation.isFinishing());
    // the failed registration is no success for the screen that started it
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activation).getResultCode());
  }
}
