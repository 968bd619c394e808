/*
 * Tests the credit purchase path against a server that takes no payment. From a conversation's
 * credit menu item, the credit dialog shows the balance. Its recharge button opens one radio
 * button per credit product, and confirming sends the browser activity to the server's payment
 * page. Closing the browser makes the app check the transaction, show the failed-payment alert and
 * leave the balance at zero. The second test gives ShopDialog a product with no payment methods
 * and expects the same alert.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.BrowserActivity;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderData;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;
import com.zenmevia.android.testing.ConnectorApp;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;
import com.zenmevia.api.domain.config.ConfigProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// stubs/server takes no payment: a credit purchase ends unpaid
public class CreditShopTest extends AppTestBase {

  @Test
  public void aCreditPurchaseGoesToThePaymentPageAndEndsUnpaidWhenTheBrowserIsClosed() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MessagingTestHelper.registeredPhone();
    // the cloud credit connector app, whose route has a balance
    new ConnectorApp("com.zenmevia.android.sms.connector", "mysms", (short) 0);
    Robolectric.buildActivity(ConversationListActivity.class, App.getIntentConversationList(app)).setup();
    ScreenHelper.idleUntil(() -> SmsConnectorsCache.getConnectorOrderList().stream().anyMatch(SmsConnectorOrderData::isMysms));
    // the login of the new user announced the server's product list, with the credit products
    ScreenHelper.idleUntil(() -> !I18n.getCreditProducts().isEmpty());

    // the thread's toolbar item
    Activity thread = Robolectric.buildActivity(ComposeMessageActivity.class,
        new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+436991234567"))).setup().get();
    shadowOf(thread).clickMenuItem(R.id.credit);
    ScreenHelper.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CreditDialog);
    CreditDialog credit = (CreditDialog) ShadowDialog.getLatestDialog();
    // The balance is 0, formatted as a price inside the dialog's text.
    assertEquals(app.getString(R.string.credit_dialog_credit_text, I18n.formatPrice(0)),
        ((TextView) credit.findViewById(R.id.credit_info)).getText().toString());

    credit.findViewById(R.id.recharge).performClick();
    BuyCreditDialog buy = (BuyCreditDialog) ShadowDialog.getLatestDialog();
    assertEquals(I18n.getCreditProducts().size(), ((RadioGroup) buy.findViewById(R.id.recharge_amount)).getChildCount());
    // the first amount is picked: the shop takes its one payment method, the card, and sends the
    // browser to the server's payment page
    buy.findViewById(R.id.recharge).performClick();
    // peek leaves the intent queued, so the next getNextStartedActivity reads that same intent.
    ScreenHelper.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent page = shadowOf(app).getNextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
    // The URL must carry a numeric transaction id and the app's locale string. The data string is
    // the assertion message, so a mismatch shows the actual URL.
    assertTrue(page.getDataString(), page.getDataString().matches(
        "http://localhost:8787/pay\\?transaction=\\d+&locale=" + app.getString(R.string.locale)));

    // the user closes the page: the payment is checked, unpaid
    ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, page).setup();
    // Back, then pause, stop and destroy end the browser the way a user closing it would, and the
    // payment check runs after that.
    browser.get().onBackPressed();
    browser.pause().stop().destroy();
    ScreenHelper.idleUntil(() -> ScreenHelper.latestAlertMessage() != null);
    assertEquals(app.getString(R.string.alert_payment_failed_text), ScreenHelper.latestAlertMessage());
    // A delta of 0 means the balance must be exactly zero.
    assertEquals(0, UserEndpoint.getBalance().getCredit(), 0);
  }

  @Test
  public void aProductWithoutPaymentMethodsEndsInTheFailedPaymentNotice() throws Exception {
    SettingsTestHelper.signInNewUser();
    Activity inbox = SettingsTestHelper.openInbox();
    // Only id, type and price are set, so the product carries no payment methods.
    ConfigProduct product = new ConfigProduct();
    product.setId(1000);
    product.setType("credit");
    product.setPrice(5);
    // as BuyCreditDialog opens the shop for the amount picked
    new ShopDialog(inbox).show(product);
    ScreenHelper.idleUntil(() -> ScreenHelper.latestAlertMessage() != null);
    assertEquals(inbox.getString(R.string.alert_payment_failed_text), ScreenHelper.latestAlertMessage());
  }
}
