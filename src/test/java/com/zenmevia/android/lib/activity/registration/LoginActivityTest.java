/*
 * Checks the login screen that the activation opens for a number with an account: the correct
 * password signs in and leads to the inbox and device registration, a short password is refused
 * locally and a wrong one by the server, and a lost password is replaced after the number is
 * verified by SMS. openLogin creates a server account and stores its number with no password, as
 * the activation leaves it. The lost-password test drives the chain of registration, verification
 * and SMS screens itself, passing each screen's result back to the one that started it.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.RegistrationHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The account's number, set by openLogin and used by the assertions.
   */
  private long msisdn;

  /** The login screen as the activation opens it for a number with an account (101). */
  private LoginActivity openLogin() throws Exception {
    // Creates the account on the local server.
    msisdn = ScreenHelper.newUser();
    // Number stored without a password, the state the activation leaves behind.
    App.getAccountPreferences().setMsisdnPassword(I18n.normalizeMsisdn(msisdn), null);
    return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
  }

  /**
   * Types the password and clicks OK; the test waits where the check needs the server.
   */
  private void logIn(LoginActivity login, String password) {
    ((EditText) login.findViewById(R.id.password)).setText(password);
    login.findViewById(R.id.ok).performClick();
  }

  @Test
  public void theAccountsPasswordSignsInAndOpensTheInboxWithThePhoneRegistered() throws Exception {
    LoginActivity login = openLogin();
    logIn(login, ScreenHelper.PASSWORD);

    // Login runs against the server, so the test waits until the screen finishes.
    ScreenHelper.idleUntil(login::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    // The toast names the normalized number that was signed in.
    assertEquals(app.getString(R.string.info_login_proceeded_text, I18n.normalizeMsisdn(msisdn)), ShadowToast.getTextOfLatestToast());
    assertEquals(ScreenHelper.PASSWORD, App.getAccountPreferences().getPassword());
    Intent inbox = shadowOf(app).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), inbox.getComponent().getClassName());
    // the phone is registered once the subscription is known
    ScreenHelper.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    // Device registration is the next screen started once the subscription is known.
    assertEquals(CreateDeviceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aShortOrWrongPasswordIsRefused() throws Exception {
    LoginActivity login = openLogin();
    // "abc" fails the format check before any request, so the alert is there at once.
    logIn(login, "abc");
    assertEquals(app.getString(R.string.alert_password_format_wrong_text), ScreenHelper.latestAlertMessage());

    logIn(login, "wrong-one");
    // A well-formed but wrong password is refused by the server, so the test waits for that alert.
    ScreenHelper.idleUntil(() -> app.getString(R.string.alert_credentials_wrong_text).equals(ScreenHelper.latestAlertMessage()));
    assertFalse(login.isFinishing());
    // No credentials are kept after a refused login.
    assertFalse(App.getApiAuthHandler().hasCredentials());
  }

  @Test
  public void aLostPasswordIsSetAnewOnceTheNumberIsVerified() throws Exception {
    // Registration and verification need these permissions to proceed.
    RegistrationHelper.grantRequiredPermissions();
    LoginActivity login = openLogin();
    login.findViewById(R.id.password_lost).performClick();
    ShadowActivity.IntentForResult lostRequest = shadowOf(login).getNextStartedActivityForResult();
    // The lost-password link starts RegistrationActivity for a result, which shows the account's
    // number and the lost-password text.
    RegistrationActivity lost = Robolectric.buildActivity(RegistrationActivity.class, lostRequest.intent).setup().get();
    assertEquals(I18n.normalizeMsisdn(msisdn), ((TextView) lost.findViewById(R.id.msisdn)).getText().toString());
    assertEquals(app.getString(R.string.login_password_lost_verification_text), ((TextView) lost.findViewById(R.id.confirmText)).getText().toString());

    // the number in use is verified by the server's SMS
    lost.findViewById(R.id.ok).performClick();
    ShadowActivity.IntentForResult verifyRequest = shadowOf(lost).getNextStartedActivityForResult();
    // The lost-password path asks for secure verification.
    assertTrue(verifyRequest.intent.getBooleanExtra("secure", false));
    Activity verify = Robolectric.buildActivity(MsisdnVerifyActivity.class, verifyRequest.intent).setup().get();
    // The verification screen starts the SMS screen, which waits for the server's PIN.
    ShadowActivity.IntentForResult smsRequest = shadowOf(verify).getNextStartedActivityForResult();
    Activity sms = Robolectric.buildActivity(MsisdnVerifySmsMtActivity.class, smsRequest.intent).setup().get();
    // Simulates the SMS the server sends with the PIN.
    RegistrationHelper.receiveServerPinSms(I18n.normalizeMsisdn(msisdn));
    ScreenHelper.idleUntil(sms::isFinishing);
    // Results are not delivered between activities built one by one, so each screen's result is
    // passed back to its starter in turn, innermost first.
    shadowOf(verify).receiveResult(smsRequest.intent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
    shadowOf(lost).receiveResult(verifyRequest.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());

    ScreenHelper.idleUntil(lost::isFinishing);
    // Only the result code is passed back to login; no data goes with it.
    shadowOf(login).receiveResult(lostRequest.intent, shadowOf(lost).getResultCode(), null);
    assertTrue(login.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    // A recovered account goes to the registration-successful screen.
    assertEquals(RegistrationSuccessfulActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // a new password, which the server takes and the old one no longer
    String password = App.getAccountPreferences().getPassword();
    assertNotEquals(ScreenHelper.PASSWORD, password);
    // The new password logs in with error code 0.
    assertEquals(0, UserEndpoint.login(msisdn, password).getErrorCode());
    // The old password now gets error code 101.
    assertEquals(101, UserEndpoint.login(msisdn, ScreenHelper.PASSWORD).getErrorCode());
  }
}
