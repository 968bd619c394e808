/*
 * Supplies the shared steps of the registration tests: numbers with no account yet, the PIN the
 * local server issued, granted permissions, a number typed into a screen, an SMS arriving on the
 * phone, and the whole verification by an SMS to the phone's own number. receiveServerPinSms polls
 * the server log through serverPin and then hands the PIN to receiveSms. verifyBySmsToSelf drives
 * two screens in turn, checks the SMS the second one sent, echoes that SMS back through
 * receiveSms, and then passes each screen's result one level up. The phone's SMS manager is shared
 * state, so it is cleared first.
 */
package com.zenmevia.android.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.registration.MsisdnVerifyActivity;
import com.zenmevia.android.lib.activity.registration.MsisdnVerifySmsSelfActivity;
import com.zenmevia.android.lib.view.CountryChooserView;
import com.zenmevia.android.lib.view.InputMaskView;

import java.io.IOException;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * What the registration tests share: numbers no account has yet, the permissions the user grants,
 * the number typed into a screen with a country chooser, an SMS arriving on the phone and the
 * verification by an SMS to the phone's own number.
 */
public final class RegistrationHelper {

  /**
   * Unseeded, so every run draws different numbers.
   */
  private static final Random RANDOM = new Random();

  private RegistrationHelper() {
  }

  /** An Austrian mobile number in national form (after +43) that has no account on stubs/server. */
  public static String newNationalNumber() {
    // nextInt(90000000) gives 0 to 89999999, so the suffix is always eight digits (10000000 to
    // 99999999); a draw of 5 gives "69910000005".
    return "699" + (10000000 + RANDOM.nextInt(90000000));
  }

  /** The verification PIN stubs/server issued for the number (+ and digits), as its log tells it. */
  public static int serverPin(String msisdn) throws IOException {
    // The regex replaces the whole answer with the digits after "pin":, so a line ending in
    // "pin":1234} becomes 1234; if nothing matches, the text stays as it was and parseInt throws
    // NumberFormatException.
    return Integer.parseInt(LocalServer.pin(msisdn.replace("+", "")).replaceAll(".*\"pin\":(\\d+).*", "$1"));
  }

  /**
   * The server's verification SMS arriving once it has issued a PIN for the number (stubs/server
   * sends none; its log and tester path tell the PIN). Returns the PIN.
   */
  public static int receiveServerPinSms(String msisdn) throws Exception {
    // A one-element array, because the lambda cannot assign a local variable.
    int[] pin = new int[1];
    // An IOException counts as "no PIN issued yet" and the poll tries again; after idleUntil's ten
    // seconds the test fails.
    ScreenHelper.idleUntil(() -> {
      try {
        pin[0] = serverPin(msisdn);
        return true;
      } catch (IOException e) {
        return false;
      }
    });
    Context app = RuntimeEnvironment.getApplication();
    // The app's own texts followed by a space and the PIN, so the PIN sits right after the
    // verification prefix, as the app expects it.
    receiveSms("+4366400000", app.getString(R.string.registration_verify_sms_pin_text) + " "
        + app.getString(R.string.pin_verification_prefix) + " " + pin[0]);
    return pin[0];
  }

  /**
   * The verification of a number not in use outside US/CA, as the caller's request for
   * MsisdnVerifyActivity starts it: an SMS with a PIN to the phone's own number, which arrives;
   * the results are handed back to the caller.
   */
  public static void verifyBySmsToSelf(Activity caller, ShadowActivity.IntentForResult verifyRequest) throws Exception {
    // the phone's SMS manager is shared by the tests of one run
    shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    // setup() runs the screen through create, start and resume, where it starts the self-SMS
    // screen for a result; that request is then read off the shadow.
    Activity verify = Robolectric.buildActivity(MsisdnVerifyActivity.class, verifyRequest.intent).setup().get();
    ShadowActivity.IntentForResult selfRequest = shadowOf(verify).getNextStartedActivityForResult();
    Activity self = Robolectric.buildActivity(MsisdnVerifySmsSelfActivity.class, selfRequest.intent).setup().get();
    // Because the manager was cleared above, this is the SMS the self screen just sent.
    ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertEquals(verifyRequest.intent.getStringExtra("msisdn"), sms.getDestinationAddress());
    assertTrue(sms.getText().contains(RuntimeEnvironment.getApplication().getString(R.string.pin_verification_prefix) + " "));

    // Echoes the sent text back as if it had come from the phone's own number.
    receiveSms(sms.getDestinationAddress(), sms.getText());
    ScreenHelper.idleUntil(self::isFinishing);
    // Results pass upwards in order: the verify screen gets the self screen's result first, and
    // only then is its own result read and given to the caller.
    shadowOf(verify).receiveResult(selfRequest.intent, shadowOf(self).getResultCode(), shadowOf(self).getResultIntent());
    shadowOf(caller).receiveResult(verifyRequest.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
  }

  /** The permissions the permission screen asks for, as the user grants them. */
  public static void grantRequiredPermissions() {
    // Granted on the shadow application, so the app's permission checks succeed without any
    // dialog.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH,
        Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** Picks Austria in the screen's country chooser and types the national number. */
  public static void enterNumber(Activity screen, String nationalNumber) {
    ((CountryChooserView.OnCountrySelectListener) screen).onCountrySelect("AT", 43);
    ((InputMaskView) screen.findViewById(R.id.msisdn)).setText(nationalNumber);
  }

  /** An SMS from the number arriving on the phone: the radio's SMS_RECEIVED broadcast. */
  public static void receiveSms(String from, String text) {
    // Built like the radio's broadcast: one PDU under "pdus", and "format" saying how the platform
    // parses it.
    Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    // the sender as an international number
    String sender = from.startsWith("+") ? from : "+" + from;
    // e.g. "4366400000" becomes "+4366400000"; a number that already has "+" is kept as it is.
    intent.putExtra("pdus", new Object[] { MessageJobsHelper.deliverPdu(sender, text, -1) });
    intent.putExtra("format", "3gpp");
    // Sent as an ordered broadcast, the way the system delivers SMS_RECEIVED.
    RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
  }
}
