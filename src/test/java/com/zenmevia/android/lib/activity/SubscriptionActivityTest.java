/*
 * Two checks on the subscription screen. Opened from the account screen with no store available,
 * it waits until the error view appears and leaves the products hidden and without a price. Opened
 * through SubscriptionUtil's runout notice after a period that has just ended, it heads the screen
 * with the runout text.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SubscriptionActivityTest extends AppTestBase {


  // The host has no app store: the billing client offers nothing to buy.
  @Test
  public void offersNoPurchaseWithoutTheStore() throws Exception {
    // as the account screen starts it
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class);
    // log_source names the account screen as the opener.
    intent.putExtra("log_source", "account");
    SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();

    View error = activity.findViewById(R.id.error_wrapper);
    // The billing client answers later, so the test idles until the error wrapper becomes visible
    // instead of checking right after setup.
    ScreenHelper.idleUntil(() -> error.getVisibility() == View.VISIBLE);
    // INVISIBLE, not GONE, so the product area keeps its layout space while showing nothing.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.products_wrapper).getVisibility());
    // No tag on the price view means no product price was attached to it.
    assertEquals(null, activity.findViewById(R.id.products_price).getTag());
  }

  @Test
  public void theRunoutNoticeOpensOnTheTextForTheEndedPeriod() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    App.getAccountPreferences().setSubscriptionRunout(true);
    // The runout flag and period times one second in the past and now mark a period that has just
    // ended, which is the case the runout notice handles.
    App.getAccountPreferences().setSubscription(0, System.currentTimeMillis() - 1000, 0, System.currentTimeMillis());
    Context caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
    SubscriptionUtil.getInstance().showSubscriptionRunout(caller);
    // The runout notice's intent is taken from the caller's shadow and used to build the screen,
    // so the extras it carries are the ones under test.
    Intent intent = shadowOf((android.app.Activity) caller).getNextStartedActivity();

    SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
    TextView header = activity.findViewById(R.id.required_feature_header);
    assertEquals(context.getString(R.string.subscription_runout_pre_header_text), header.getText().toString());
  }
}
