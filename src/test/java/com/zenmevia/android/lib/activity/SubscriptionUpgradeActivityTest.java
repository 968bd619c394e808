/*
 * Checks that the subscription-upgrade screen, started while the account preferences mark an
 * upgrade as pending, opens straight on its feature list, clears the pending flag during its own
 * setup, and finishes with a cancelled result when the user picks later. The flag must be set
 * before the activity is built, because the screen consumes it while being created.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SubscriptionUpgradeActivityTest extends AppTestBase {


  @Test
  public void showsThePendingUpgradeOnceAndClosesOnLater() {
    // Set before buildActivity, since setup() runs create, start and resume, and the screen reads
    // and resets the flag within that sequence.
    App.getAccountPreferences().setSubscriptionUpgradePending(true);

    // as the default-app info screen starts it while an upgrade is pending
    SubscriptionUpgradeActivity activity = Robolectric.buildActivity(SubscriptionUpgradeActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), SubscriptionUpgradeActivity.class)).setup().get();

    // no feature asked for: straight to the feature list
    assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
    // the info screen's next resume must not open it again
    assertFalse(App.getAccountPreferences().isSubscriptionUpgradePending());

    // The later button must finish the screen at once and leave RESULT_CANCELED, so a caller
    // waiting for a result sees no upgrade taken.
    activity.findViewById(R.id.products_later).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }
}
