/*
 * Each test signs in, sets the stored SIM identifier and the device's SIM, opens the inbox and
 * waits for the outcome. A SIM that differs from the stored one and carries a different line
 * number makes the inbox finish and start ImsiChangedActivity, which asks for the password again;
 * skip logs in with the stored password and back gives up the account. A first SIM, with none
 * stored, or a SIM whose line number is the account's number, is stored without asking.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.i18n.I18n;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The SIM check the inbox runs each time it opens from the launcher.
 */
public class ImsiChangedActivityTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The signed-in user's number, set by each test and read by its assertions.
   */
  private long msisdn;

  /**
   * Sets the SIM serial and line number the shadow TelephonyManager reports.
   */
  private void insertSim(String serial, String lineNumber) {
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setSimSerialNumber(serial);
    shadowOf(telephony).setLine1Number(lineNumber);
  }

  /**
   * Stores "SIM-1" as known, inserts "SIM-2" with a line number unlike the account's, and returns
   * the screen the inbox starts for it.
   */
  private ImsiChangedActivity anotherSim() throws Exception {
    msisdn = ScreenHelper.signInNewUser();
    App.getAccountPreferences().setImsi("SIM-1");
    insertSim("SIM-2", "+436990000001");

    ConversationListActivity inbox = SettingsTestHelper.openInbox();
    // The check runs asynchronously, so the test waits until the inbox has finished.
    ScreenHelper.idleUntil(inbox::isFinishing);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(ImsiChangedActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(ImsiChangedActivity.class, intent).setup().get();
  }

  @Test
  public void anotherSimAsksForThePasswordAgainAndKeepsTheAccount() throws Exception {
    ImsiChangedActivity screen = anotherSim();
    // Calls the button handler directly with a null view.
    screen.skip(null);

    ScreenHelper.idleUntil(screen::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // After a successful login the splash screen is started again.
    assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // The account's number and password are kept.
    assertEquals(I18n.normalizeMsisdn(msisdn), App.getAccountPreferences().getMsisdn());
    assertEquals(ScreenHelper.PASSWORD, App.getAccountPreferences().getPassword());
    // the new SIM is known from now on
    assertEquals("SIM-2", App.getAccountPreferences().getImsi());
  }

  @Test
  public void aWrongPasswordKeepsTheScreenAndCancellingStartsTheActivationAnew() throws Exception {
    ImsiChangedActivity screen = anotherSim();
    // The stored password no longer matches the server's, so the login from this screen must fail.
    App.getAccountPreferences().setMsisdnPassword(I18n.normalizeMsisdn(msisdn), "changed-elsewhere");
    screen.skip(null);
    // The failure comes from the server, so the test waits for the wrong-credentials alert.
    ScreenHelper.idleUntil(() -> app.getString(R.string.alert_credentials_wrong_text).equals(ScreenHelper.latestAlertMessage()));
    // A failed login leaves the screen open for another try.
    assertFalse(screen.isFinishing());
    // the inbox is reopened below it whatever the login's result
    assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // Giving up closes the screen.
    screen.back(null);
    assertTrue(screen.isFinishing());
    // The activation is started from the beginning.
    assertEquals(ActivationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // The account's number is cleared along with it.
    assertNull(App.getAccountPreferences().getMsisdn());
  }

  @Test
  public void theFirstSimAndASimWithTheAccountsNumberAreTakenSilently() throws Exception {
    msisdn = ScreenHelper.signInNewUser();
    // No SIM identifier has been stored, so the first SIM is taken silently even though its line
    // number differs from the account's.
    insertSim("SIM-1", "+436990000001");
    SettingsTestHelper.openInbox();
    ScreenHelper.idleUntil(() -> "SIM-1".equals(App.getAccountPreferences().getImsi()));

    // The line number equals the account's number, which is enough to take the new SIM without
    // asking.
    insertSim("SIM-2", String.valueOf(msisdn));
    ConversationListActivity inbox = SettingsTestHelper.openInbox();
    ScreenHelper.idleUntil(() -> "SIM-2".equals(App.getAccountPreferences().getImsi()));
    // The inbox stays open, and no screen is started for the new SIM.
    assertFalse(inbox.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
