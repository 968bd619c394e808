/*
 * Starts the product tour the way registration does and checks that, with no tour pages, it
 * finishes during setup with RESULT_OK and starts nothing else.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProductTourActivityTest extends AppTestBase {


  // The app ships no tour pages (product_tour_layouts is empty).
  @Test
  public void withoutPagesReturnsToTheRegistrationAtOnce() {
    // as the registration's last screen starts it for a result
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductTourActivity.class);
    intent.putExtra("from_registration", true);
    ProductTourActivity activity = Robolectric.buildActivity(ProductTourActivity.class, intent).setup().get();

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // No activity was started, so control returns only through the result to the caller.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }
}
