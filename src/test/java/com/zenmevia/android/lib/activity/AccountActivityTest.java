/*
 * Robolectric tests of the account screen, opened the way a user reaches it, through the inbox
 * drawer. The first test deletes the account, then checks that the server refuses the old login,
 * the stored number is gone and the reopened inbox sends the user on to a welcome screen. The
 * second sets a subscription on the server and waits for the app to read it. It then checks that
 * the screen shows the subscription and that tapping the subscription row cancels it both locally
 * and on the server.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.PushHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.registration.WelcomeActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.net.api.UserSubscriptionEndpoint;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.api.domain.config.ConfigProduct;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountActivityTest extends AppTestBase {

  /**
   * Asserts that the drawer item starts AccountActivity, then builds the activity from that same
   * intent.
   */
  private AccountActivity openFromDrawer() {
    Intent intent = SettingsTestHelper.clickDrawerItem(SettingsTestHelper.openInbox(), R.string.navigation_drawer_item_account);
    assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
  }

  @Test
  public void deletingTheAccountRemovesItOnTheServerAndLeadsToTheWelcomeScreen() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();
    AccountActivity account = openFromDrawer();
    assertEquals(I18n.normalizeMsisdn(msisdn), ((TextView) account.findViewById(R.id.msisdn)).getText().toString());

    account.findViewById(R.id.delete_layout).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    // Confirms the deletion; the test then waits until the activity is finishing.
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ScreenHelper.idleUntil(account::isFinishing);

    // Logging in with the deleted number now fails with error code 107.
    assertEquals(107, UserEndpoint.login(msisdn, ScreenHelper.PASSWORD).getErrorCode());
    assertEquals(null, App.getAccountPreferences().getMsisdn());
    // the inbox it reopens routes a user without account to the welcome screen
    Intent inbox = shadowOf(account).getNextStartedActivity();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, inbox).setup().get();
    // isAssignableFrom accepts WelcomeActivity or any subclass of it as the started screen.
    assertTrue(WelcomeActivity.class.isAssignableFrom(
        Class.forName(shadowOf(splash).getNextStartedActivity().getComponent().getClassName())));
  }

  // The store stays unpaid; only the server's tester path makes the user a subscriber.
  @Test
  public void aSubscriptionTheServerReportsIsShownAndCanBeCancelled() throws Exception {
    long msisdn = SettingsTestHelper.signInNewUser();
    ConfigProduct product = I18n.getSubscriptionProducts().get(0);
    // The expiry is now plus 30 days in milliseconds: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000.
    // The L suffix keeps the product a long, since that value exceeds the int range.
    PushHelper.setSubscription(msisdn, product.getId(), 1, System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
    // as the app's start and each sync alarm check it
    SubscriptionUtil.getInstance().updateSubscription();
    // The update runs in the background, so the test polls until the stored status becomes 1.
    ScreenHelper.idleUntil(() -> App.getAccountPreferences().getSubscriptionStatus() == 1);

    AccountActivity account = openFromDrawer();
    TextView status = account.findViewById(R.id.subscriptionStatus);
    TextView action = account.findViewById(R.id.subscriptionAction);
    assertTrue(status.getText().toString().startsWith("Premium active until"));
    assertEquals(account.getString(R.string.button_unsubscribe_text), action.getText().toString());

    account.findViewById(R.id.subscriptionLayout).performClick();
    // The action view turns invisible once the cancellation has gone through; only then are the
    // local and server statuses compared.
    ScreenHelper.idleUntil(() -> action.getVisibility() == View.INVISIBLE);
    assertEquals(2, App.getAccountPreferences().getSubscriptionStatus());
    assertEquals(2, UserSubscriptionEndpoint.getSubscription().getStatus());
  }
}
