/*
 * Checks both ways the in-app browser is started. With a URL and a title extra, it loads the URL,
 * shows the title in the toolbar and, once closed, sends a BROWSER_CLOSED broadcast. With an html
 * extra, it loads that markup as data with a base URL.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.zenmevia.android.lib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class BrowserActivityTest extends AppTestBase {

  @Test
  public void showsThePaymentPageTitledAsTheShopAsksAndTellsTheShopWhenClosed() {
    Application app = RuntimeEnvironment.getApplication();
    // as ShopDialog redirects to the payment page
    Intent intent = new Intent(app, BrowserActivity.class);
    intent.setData(Uri.parse("http://localhost:8787/pay?id=1"));
    intent.putExtra(Intent.EXTRA_TITLE, app.getString(R.string.shop_dialog_title));
    ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
    BrowserActivity browser = controller.get();

    assertEquals(app.getString(R.string.shop_dialog_title), browser.getToolbar().getTitle().toString());
    WebView webView = browser.findViewById(R.id.webView);
    assertEquals("http://localhost:8787/pay?id=1", shadowOf(webView).getLastLoadedUrl());

    // Back alone is only expected to finish the screen. The broadcast is read after pause, stop
    // and destroy, so the check holds whether it is sent at finish or at teardown.
    browser.onBackPressed();
    assertTrue(browser.isFinishing());
    controller.pause().stop().destroy();
    // Only the most recent broadcast is examined, so earlier broadcasts from setup do not matter.
    Intent closed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals("com.zenmevia.android.lib.activity.BROWSER_CLOSED", closed.getAction());
  }

  @Test
  public void showsTheHtmlOfAPromotion() {
    // as the promotion notification of CrmUpdateService opens it
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
    intent.putExtra("html", "<p>Offer</p>");
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

    WebView webView = browser.findViewById(R.id.webView);
    // Only the data of the last loadDataWithBaseURL call is compared; base URL and mime type are
    // not checked.
    assertEquals("<p>Offer</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
  }
}
