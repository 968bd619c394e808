/*
 * Checks the notices the app posts about the user's subscription. Server state is set through
 * PushHelper, and the app is made to read it either through its wake-up broadcast or through a
 * pushed SubscriptionChangedEvent. After a push, the test waits until the account preferences show
 * the new status before looking for notices. Each notice is checked for its title string, for an
 * existing notification channel and for the activity its content intent opens. The run-out test
 * also checks that a repeat within 36 hours stays silent.
 */
package com.zenmevia.android.lib.messaging;

import static com.zenmevia.android.testing.NotificationTestHelper.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SubscriptionActivity;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.NotificationTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SubscriptionNotificationTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /** The daily wake-up alarm's broadcast, which also updates the subscription. */
  private void wakeSync() {
    // setPackage keeps the broadcast inside this app, so only its own receiver takes it.
    app.sendBroadcast(new Intent("com.zenmevia.android.lib.WAKE_SYNC").setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The server's notice that the user's subscription changed, and the app's fetch of it. */
  private void subscriptionChanged(int status) throws Exception {
    // The event carries only its name, so the app must fetch the status itself; the wait below
    // ends only once that fetch is stored.
    NotificationTestHelper.pushEvent(new JSONObject().put("name", "SubscriptionChangedEvent"));
    ScreenHelper.idleUntil(() -> App.getAccountPreferences().getSubscriptionStatus() == status);
  }

  /**
   * Checks the title against a string resource and that the channel exists, since on Android 8 and
   * later a notification on a missing channel is not shown.
   */
  private void assertShown(Notification notification, int title) {
    assertEquals(app.getString(title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
  }

  @Test
  public void anUpgradeTheServerOffersIsNoticedAndTheNoticeOpensTheApp() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();
    // Sets the server up to offer an upgrade, with 65532 and 0 as the next two arguments and a
    // period ending one day (86400000 ms) ahead.
    PushHelper.setSubscription(msisdn, 65532, 0, System.currentTimeMillis() + 86400000L);
    wakeSync();

    // Waits for the notice under 7603; the wake-up broadcast does not post it at once.
    ScreenHelper.idleUntil(() -> notification(null, 7603) != null);
    Notification upgrade = notification(null, 7603);
    assertShown(upgrade, R.string.subscription_upgrade_notification_title);
    assertEquals(App.getIntentConversationList(app).getComponent(), shadowOf(upgrade.contentIntent).getSavedIntent().getComponent());
    // The pending flag must still be set after the notice is shown.
    assertTrue(App.getAccountPreferences().isSubscriptionUpgradePending());
  }

  @Test
  public void aSubscriptionThatRanOutIsNoticedOnceIn36Hours() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();
    long periodEnd = System.currentTimeMillis() + 86400000L;
    // Status 0 first, which must not raise the run-out notice.
    PushHelper.setSubscription(msisdn, 1, 0, periodEnd);
    subscriptionChanged(0);
    assertNull(notification(null, 7604));

    // Same plan and period end, now status 3: this change is the one that must post the notice
    // under 7604.
    PushHelper.setSubscription(msisdn, 1, 3, periodEnd);
    subscriptionChanged(3);
    Notification runout = notification(null, 7604);
    assertShown(runout, R.string.subscription_runout_post_header_text);
    assertEquals(app.getString(R.string.subscription_runout_post_info_text), runout.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(App.getIntentConversationList(app).getComponent(), shadowOf(runout.contentIntent).getSavedIntent().getComponent());

    // renewed and run out again within 36 hours: no second notice
    app.getSystemService(NotificationManager.class).cancel(7604);
    PushHelper.setSubscription(msisdn, 1, 0, periodEnd);
    subscriptionChanged(0);
    PushHelper.setSubscription(msisdn, 1, 3, periodEnd);
    subscriptionChanged(3);
    // Both changes fall within 36 hours of the first notice, so the app must stay silent.
    assertNull(notification(null, 7604));
  }

  @Test
  public void aFeatureThePushChannelOffersIsNoticedAndTheNoticeOpensTheSubscriptionOnIt() throws Exception {
    // Feature 5 is named in the event; no sign-in precedes it in this test.
    NotificationTestHelper.pushEvent(new JSONObject().put("name", "LaunchSubscriptionEvent").put("featureId", 5));

    // Looked up without a wait, unlike the other tests, so the notice must already be posted when
    // pushEvent returns.
    Notification offer = notification(null, 133);
    assertShown(offer, R.string.subscription_notification_title);
    String text = offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    // Feature id 5 is expected to use the text resources ending in _6, as this and the next check
    // show.
    assertEquals(app.getString(R.string.subscription_notification_info_6), text);
    // it names feature 5, schedule
    assertTrue(text, text.toLowerCase().contains(app.getString(R.string.subscription_required_feature_6_header_text).toLowerCase()));
    Intent subscription = shadowOf(offer.contentIntent).getSavedIntent();
    assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
    // The subscription screen gets the feature id under "highlight_feature_id"; the default 0
    // would mean it is missing.
    assertEquals(5, subscription.getIntExtra("highlight_feature_id", 0));
  }
}
