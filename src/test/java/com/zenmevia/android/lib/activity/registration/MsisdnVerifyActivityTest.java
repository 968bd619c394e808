/*
 * Exercises the ways MsisdnVerifyActivity proves a phone number: a server SMS that brings the PIN,
 * a PIN typed in after the SMS wait runs out, a phone call that tells the PIN, an SMS the user
 * sends to a server number, and a number whose country has no way at all. setUp starts the local
 * server and picks a fresh number with the prefix +43. startVerify launches the verification as
 * secure, so it opens the SMS screen, and smsMtTimedOut moves the clock on until that screen gives
 * up and opens manual entry. Results go back by hand with receiveResult, child to parent, and the
 * verification's result code is the PIN.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.LocalServer;
import com.zenmevia.android.testing.RegistrationHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.MsisdnEndpoint;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

public class MsisdnVerifyActivityTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Number being verified, in international form; fresh for each test unless a test replaces it
   * before starting.
   */
  private String msisdn;

  /**
   * Verification screen built by startVerify; finished and the tests deliver child results to it.
   */
  private Activity verify;

  /**
   * SMS screen built by smsMtTimedOut, kept so the manual screen's result can be handed back to
   * it.
   */
  private Activity smsMt;

  /**
   * Request the SMS screen made for manual PIN entry; its intent is needed to match that result in
   * receiveResult.
   */
  private ShadowActivity.IntentForResult manualRequest;

  @Before
  public void setUp() throws Exception {
    // Every test talks to the local server, so it is started before any screen is built.
    LocalServer.ensureStarted();
    RegistrationHelper.grantRequiredPermissions();
    msisdn = "+43" + RegistrationHelper.newNationalNumber();
  }

  /** The verification as the registration starts it for a number in use (secure): no SMS to self. */
  private ShadowActivity.IntentForResult startVerify() {
    Intent intent = new Intent(app, MsisdnVerifyActivity.class);
    intent.putExtra("msisdn", msisdn);
    intent.putExtra("secure", true);
    verify = Robolectric.buildActivity(MsisdnVerifyActivity.class, intent).setup().get();
    // A secure verification sends no SMS to itself, so the first screen it starts is the one that
    // waits for the server's SMS.
    return shadowOf(verify).getNextStartedActivityForResult();
  }

  /** Hands a screen's result back to the verification, which passes it on or picks another way. */
  private void finished(ShadowActivity.IntentForResult request, Activity screen) {
    // Copies the child's result code and intent into the verification's onActivityResult, as the
    // system does when a screen returns.
    shadowOf(verify).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }

  private void typePin(Activity screen, String pin) {
    ((EditText) screen.findViewById(R.id.code)).setText(pin);
    screen.findViewById(R.id.ok).performClick();
  }

  @Test
  public void theServersSmsBringsThePin() throws Exception {
    ShadowActivity.IntentForResult request = startVerify();
    assertEquals(MsisdnVerifySmsMtActivity.class.getName(), request.intent.getComponent().getClassName());
    Activity smsMt = Robolectric.buildActivity(MsisdnVerifySmsMtActivity.class, request.intent).setup().get();

    // /msisdn/verify made the server issue a PIN; its SMS arrives
    int pin = RegistrationHelper.receiveServerPinSms(msisdn);
    // The screen finishes once it has read the PIN from the SMS; only then is its result passed
    // up.
    ScreenHelper.idleUntil(smsMt::isFinishing);
    finished(request, smsMt);

    // the result code is the PIN
    assertEquals(pin, shadowOf(verify).getResultCode());
    // The result intent carries the number as well as the PIN.
    assertEquals(msisdn, shadowOf(verify).getResultIntent().getStringExtra("msisdn"));
  }

  /** The SMS screen when its 45 seconds go by without the SMS: it opens the PIN entry. */
  private Activity smsMtTimedOut(ShadowActivity.IntentForResult request) throws Exception {
    smsMt = Robolectric.buildActivity(MsisdnVerifySmsMtActivity.class, request.intent).setup().get();
    // Each poll moves the main looper on by one second, so the screen's 45-second wait runs out
    // after about 45 polls in simulated time.
    ScreenHelper.idleUntil(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      return shadowOf(smsMt).peekNextStartedActivityForResult() != null;
    });
    manualRequest = shadowOf(smsMt).getNextStartedActivityForResult();
    assertEquals(MsisdnVerifySmsMtManualActivity.class.getName(), manualRequest.intent.getComponent().getClassName());
    // Built from the SMS screen's own request, so the manual screen gets its extras.
    return Robolectric.buildActivity(MsisdnVerifySmsMtManualActivity.class, manualRequest.intent).setup().get();
  }

  @Test
  public void withoutTheSmsThePinIsTypedInAndAWrongOneIsRefused() throws Exception {
    ShadowActivity.IntentForResult request = startVerify();
    Activity manual = smsMtTimedOut(request);

    // Two digits fail the check on the device and give the invalid-code alert without asking the
    // server.
    typePin(manual, "12");
    assertEquals(app.getString(R.string.alert_validation_code_invalid_text), ScreenHelper.latestAlertMessage());
    int pin = RegistrationHelper.serverPin(msisdn);
    // A well-formed wrong PIN: one more than the real one, or 1000 when the real one is 9999 (1234
    // gives 1235), so it never equals the PIN and never reaches 10000.
    typePin(manual, String.valueOf(pin == 9999 ? 1000 : pin + 1));
    // This refusal comes from the server, so the test waits for an alert that is not the progress
    // dialog shown during the request.
    ScreenHelper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
    assertEquals(app.getString(R.string.alert_validation_code_invalid_text), ScreenHelper.latestAlertMessage());
    // A wrong PIN keeps the screen open for another try.
    assertFalse(manual.isFinishing());

    typePin(manual, String.valueOf(pin));
    ScreenHelper.idleUntil(manual::isFinishing);
    // The manual screen also returns the PIN as its result code.
    assertEquals(pin, shadowOf(manual).getResultCode());
    // the SMS screen hands the manual screen's result on
    shadowOf(smsMt).receiveResult(manualRequest.intent, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
    // The SMS screen's result then goes to the verification, which ends with the same code.
    finished(request, smsMt);
    assertEquals(pin, shadowOf(verify).getResultCode());
  }

  @Test
  public void aCallTellsThePinWhenTheUserAsksForAnotherWay() throws Exception {
    ShadowActivity.IntentForResult request = startVerify();
    Activity manual = smsMtTimedOut(request);
    // "no SMS? get a call"
    manual.findViewById(R.id.failedText).performClick();
    // The manual screen's result, passed on through the SMS screen, makes the verification start a
    // call instead.
    shadowOf(smsMt).receiveResult(manualRequest.intent, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
    finished(request, smsMt);

    ShadowActivity.IntentForResult callRequest = shadowOf(verify).getNextStartedActivityForResult();
    assertEquals(MsisdnVerifyCallActivity.class.getName(), callRequest.intent.getComponent().getClassName());
    Activity call = Robolectric.buildActivity(MsisdnVerifyCallActivity.class, callRequest.intent).setup().get();
    // The call screen first asks for confirmation in a dialog that names the number.
    AlertDialog callNow = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.registration_verify_call_text, msisdn), shadowOf(callNow).getMessage().toString());
    callNow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the work the click posted, which asks the server for the call.
    shadowOf(Looper.getMainLooper()).idle();
    // /msisdn/verify/call: the call tells the PIN
    ScreenHelper.idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // The test reads the PIN the server issued and types it in, as the user would after the call.
    int pin = RegistrationHelper.serverPin(msisdn);
    typePin(call, String.valueOf(pin));
    ScreenHelper.idleUntil(call::isFinishing);
    // The call screen reports to the verification directly; no SMS screen is in between.
    shadowOf(verify).receiveResult(callRequest.intent, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
    assertEquals(pin, shadowOf(verify).getResultCode());
  }

  // The server learns the key from the user's SMS to its number, which no SMS reaches here: the
  // screen gets as far as sending it and asking the server for it.
  @Test
  public void anSmsFromTheUserCarriesTheServersKey() throws Exception {
    // Server number the user is asked to text, passed in the intent as the verification does.
    String recipient = "+436641234567";
    // as the verification starts it for a country whose only way is the user's SMS
    Intent intent = new Intent(app, MsisdnVerifySmsMoActivity.class);
    intent.putExtra("msisdn", msisdn);
    intent.putExtra("recipientAddress", recipient);
    Activity smsMo = Robolectric.buildActivity(MsisdnVerifySmsMoActivity.class, intent).setup().get();
    // The screen opens with a dialog that names the recipient, and sends nothing until its
    // positive button is pressed.
    AlertDialog sendNow = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.registration_verify_sms_mo_text, recipient), shadowOf(sendNow).getMessage().toString());
    // the phone's SMS manager is shared by the tests of one run
    ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    // Clearing it first means the wait below can only see this test's SMS.
    sms.clearLastSentTextMessageParams();
    sendNow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // The message may go out after the click returns, so the test polls until one is recorded.
    ScreenHelper.idleUntil(() -> sms.getLastSentTextMessageParams() != null);
    assertEquals(recipient, sms.getLastSentTextMessageParams().getDestinationAddress());
    // The whole SMS body is the key that is then checked with MsisdnEndpoint.checkKey.
    String key = sms.getLastSentTextMessageParams().getText();
    // the radio reports the SMS sent; the screen waits for the server to see the key (403 until then)
    sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
    shadowOf(Looper.getMainLooper()).idle();
    // No alert appears after the sent report.
    assertNull(ScreenHelper.latestAlertMessage());
    assertEquals(403, MsisdnEndpoint.checkKey(key).getErrorCode());
    // The screen stays open while it waits for the server.
    assertFalse(smsMo.isFinishing());
  }

  @Test
  public void aNumberOfNoCountryWithAWayToVerifyCannotRegister() {
    msisdn = "+99912345678";
    // The activation screen is built first, only to receive the verification's answer.
    ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    Intent intent = new Intent(app, MsisdnVerifyActivity.class).putExtra("msisdn", msisdn).putExtra("secure", false);
    verify = Robolectric.buildActivity(MsisdnVerifyActivity.class, intent).setup().get();
    // With no way to verify this number, the verification finishes as soon as it is set up.
    assertTrue(verify.isFinishing());
    // the verification's answer to the activation (its request code 1)
    activation.onActivityResult(1, shadowOf(verify).getResultCode(), null);
    Intent notPossible = shadowOf(activation).getNextStartedActivity();
    assertEquals(RegistrationNotPossibleActivity.class.getName(), notPossible.getComponent().getClassName());
    // Exactly one view on the resulting screen shows the not-possible text.
    Activity screen = Robolectric.buildActivity(RegistrationNotPossibleActivity.class, notPossible).setup().get();
    ArrayList<View> shown = new ArrayList<>();
    screen.getWindow().getDecorView().findViewsWithText(shown, app.getString(R.string.registration_not_possible_text), View.FIND_VIEWS_WITH_TEXT);
    assertEquals(1, shown.size());
  }
}
