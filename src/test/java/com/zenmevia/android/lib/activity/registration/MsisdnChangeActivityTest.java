/*
 * Drives the phone number change screen end to end against the local server. openFromAccount signs
 * in a fresh user and opens the screen the way the account screen does. change types a number,
 * presses OK and returns the verification request the screen starts. The tests then either finish
 * verification by an SMS to the number itself, or walk the server-SMS path through
 * MsisdnVerifyActivity and MsisdnVerifySmsMtActivity by hand, passing each result back with
 * receiveResult. openFromAccount must run first, because it sets msisdn, which the second test
 * compares with the stored number.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.RegistrationHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.AccountActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MsisdnChangeActivityTest extends AppTestBase {

  /**
   * Application used for resource strings and for the queue of started activities that
   * openFromAccount clears.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Number of the user that openFromAccount signs in; the refusal test normalizes it to prove the
   * stored number did not change.
   */
  private long msisdn;

  /** The change screen as the account screen opens it for the signed-in user. */
  private MsisdnChangeActivity openFromAccount() throws Exception {
    RegistrationHelper.grantRequiredPermissions();
    msisdn = ScreenHelper.signInNewUser();
    AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
    account.findViewById(R.id.msisdn_change_layout).performClick();
    // Takes the start that the click queued and checks its class, so the intent reused below is
    // the change screen's own.
    Intent intent = shadowOf(account).getNextStartedActivity();
    assertEquals(MsisdnChangeActivity.class.getName(), intent.getComponent().getClassName());
    // Robolectric also logs this start among those for a result, where change() waits for the verification
    shadowOf(app).clearNextStartedActivities();
    // Built from the account screen's intent, so the change screen gets the same extras as in the
    // app.
    return Robolectric.buildActivity(MsisdnChangeActivity.class, intent).setup().get();
  }

  /** Types the number and waits for the verification the screen starts after its login probe. */
  private ShadowActivity.IntentForResult change(MsisdnChangeActivity screen, String nationalNumber) throws Exception {
    RegistrationHelper.enterNumber(screen, nationalNumber);
    screen.findViewById(R.id.ok).performClick();
    // The screen probes the login on the server before it starts verification, so the request is
    // polled for rather than read at once.
    ScreenHelper.idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(MsisdnVerifyActivity.class.getName(), request.intent.getComponent().getClassName());
    return request;
  }

  @Test
  public void aVerifiedNewNumberBecomesTheAccountsNumber() throws Exception {
    MsisdnChangeActivity screen = openFromAccount();
    String number = RegistrationHelper.newNationalNumber();
    ShadowActivity.IntentForResult request = change(screen, number);
    // no account has the number: it is verified by an SMS to itself
    assertFalse(request.intent.getBooleanExtra("secure", true));
    // Finishes verification by an SMS sent to the number itself and returns the result to the
    // change screen.
    RegistrationHelper.verifyBySmsToSelf(screen, request);

    // The screen finishes only after the change went through, so the toast and the preferences are
    // checked after this wait.
    ScreenHelper.idleUntil(screen::isFinishing);
    assertEquals(app.getString(R.string.info_msisdn_changed_text), ShadowToast.getTextOfLatestToast());
    assertEquals("+43" + number, App.getAccountPreferences().getMsisdn());
    // the server moved the account, password and all
    assertEquals(0, UserEndpoint.login(I18n.normalizeMsisdnApi("+43" + number), ScreenHelper.PASSWORD).getErrorCode());
    // A login with the old number now fails with error code 107.
    assertEquals(107, UserEndpoint.login(msisdn, ScreenHelper.PASSWORD).getErrorCode());
  }

  @Test
  public void aMalformedNumberOrOneWithAnAccountOfItsOwnIsRefused() throws Exception {
    MsisdnChangeActivity screen = openFromAccount();
    // Two digits fail the format check on the device, so the alert is there at once and no
    // verification starts.
    RegistrationHelper.enterNumber(screen, "12");
    screen.findViewById(R.id.ok).performClick();
    assertEquals(app.getString(R.string.alert_msisdn_format_wrong_text), ScreenHelper.latestAlertMessage());

    // the number of another account is verified by the server's SMS, then refused (103)
    long other = ScreenHelper.newUser();
    // Drops the first two digits of the other user's number to get the national part that
    // enterNumber expects; secure is true because that number already has an account.
    ShadowActivity.IntentForResult request = change(screen, String.valueOf(other).substring(2));
    assertTrue(request.intent.getBooleanExtra("secure", false));
    // Each hop is built by hand: the verification starts the SMS screen, the server's PIN SMS
    // arrives, and the results go back one level at a time, from SMS screen to verification to
    // change screen.
    Activity verify = Robolectric.buildActivity(MsisdnVerifyActivity.class, request.intent).setup().get();
    ShadowActivity.IntentForResult smsRequest = shadowOf(verify).getNextStartedActivityForResult();
    Activity sms = Robolectric.buildActivity(MsisdnVerifySmsMtActivity.class, smsRequest.intent).setup().get();
    RegistrationHelper.receiveServerPinSms(I18n.normalizeMsisdn(other));
    ScreenHelper.idleUntil(sms::isFinishing);
    shadowOf(verify).receiveResult(smsRequest.intent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
    shadowOf(screen).receiveResult(request.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());

    // The refusal comes from the server after verification, so the alert is polled for.
    ScreenHelper.idleUntil(() -> app.getString(R.string.alert_msisdn_already_exists_text).equals(ScreenHelper.latestAlertMessage()));
    // The screen stays open, and the stored number is still the signed-in user's.
    assertFalse(screen.isFinishing());
    assertEquals(I18n.normalizeMsisdn(msisdn), App.getAccountPreferences().getMsisdn());
  }
}
