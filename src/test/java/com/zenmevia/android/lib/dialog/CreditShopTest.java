package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;
import com.zenmevia.api.domain.config.ConfigProduct;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// stubs/server's shop is empty: no credit, no products, no payment methods
public class CreditShopTest extends AppTestBase {

  @Test
  public void theCreditScreenShowsTheBalanceAndOffersNoAmountToBuyWhileTheShopHasNone() throws Exception {
    SettingsTestHelper.signInNewUser();
    Activity inbox = SettingsTestHelper.openInbox();
    // as CreditUtil shows the app's own credit
    CreditDialog credit = new CreditDialog(inbox);
    credit.show();
    ScreenHelper.idleUntil(credit::isShowing);
    assertEquals(inbox.getString(R.string.credit_dialog_credit_text, I18n.formatPrice(0)),
        ((TextView) credit.findViewById(R.id.credit_info)).getText().toString());

    credit.findViewById(R.id.recharge).performClick();
    BuyCreditDialog buy = (BuyCreditDialog) ShadowDialog.getLatestDialog();
    assertTrue(buy.isShowing());
    assertEquals(View.GONE, buy.findViewById(R.id.recharge_wrapper).getVisibility());
    buy.findViewById(R.id.recharge).performClick();
    // nothing to buy: no shop opens
    assertSame(buy, ShadowDialog.getLatestDialog());
  }

  @Test
  public void aProductWithoutPaymentMethodsEndsInTheFailedPaymentNotice() throws Exception {
    SettingsTestHelper.signInNewUser();
    Activity inbox = SettingsTestHelper.openInbox();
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
