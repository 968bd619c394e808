/*
 * Runs CrmUpdateService end to end against a shadowed ad service. Starting the service builds an
 * ad request, which the shadow records. The test then feeds back a web view page as the loaded ad,
 * and the page's title and console-logged HTML become a notification. AdServiceShadow exposes the
 * last request and view as static fields, so the request is reset before the service starts. The
 * test waits for the service to stop itself before reading the notification.
 */
package com.zenmevia.android.lib.service;

import static com.zenmevia.android.testing.NotificationTestHelper.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.BrowserActivity;
import com.zenmevia.android.testing.AdServiceShadow;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The ads package is instrumented so that Robolectric applies AdServiceShadow to its classes in
 * place of real ad loading.
 */
@Config(shadows = AdServiceShadow.class, instrumentedPackages = "com.google.android.gms.ads.doubleclick")
public class CrmUpdateServiceTest extends AppTestBase {

  @Test
  public void aLoadedPromotionIsNotifiedAndOpensItsPageInTheAppsBrowser() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    NotificationTestHelper.defaultSmsApp();
    // Cleared first because the field is static; a request left from an earlier test would
    // otherwise satisfy the wait below at once.
    AdServiceShadow.request = null;
    ServiceController<CrmUpdateService> service = Robolectric.buildService(CrmUpdateService.class,
        new Intent(app, CrmUpdateService.class)).create().startCommand(0, 1);

    // the request reaches the ad service with the app's targeting
    ScreenHelper.idleUntil(() -> AdServiceShadow.request != null);
    PublisherAdView ad = AdServiceShadow.view;
    assertEquals(app.getString(R.string.crm_add_unit), ad.getAdUnitId());
    Bundle targeting = AdServiceShadow.request.getCustomTargeting();
    assertEquals("1", targeting.getString("su"));
    assertEquals("1", targeting.getString("mv"));
    assertEquals("0", targeting.getString("ru"));

    // the ad arrives as a page in a web view, which logs its HTML to the console when asked
    WebView page = new WebView(app) {
      @Override
      public String getTitle() {
        return "Summer offer | 50% off";
      }
    };
    FrameLayout frame = new FrameLayout(app);
    frame.addView(page);
    // The page sits one level down inside a frame in the ad view, so it is found through the ad's
    // view tree rather than as a direct child.
    ad.addView(frame);
    ad.getAdListener().onAdLoaded();
    // Delivers the page's HTML through the web chrome client's console callback; this message text
    // reappears below as the browser intent's html extra.
    shadowOf(page).getWebChromeClient().onConsoleMessage(
        new ConsoleMessage("<html>Offer</html>", "", 1, ConsoleMessage.MessageLevel.LOG));
    ScreenHelper.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());

    // The notification is looked up with a null tag and id 7603.
    Notification promo = notification(null, 7603);
    assertEquals("Summer offer", promo.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("50% off", promo.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // A registered channel for the notification's channel id shows that the channel exists for the
    // posted notification.
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(promo.getChannelId()));
    Intent browser = shadowOf(promo.contentIntent).getSavedIntent();
    assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
    assertEquals("<html>Offer</html>", browser.getStringExtra("html"));
  }
}
