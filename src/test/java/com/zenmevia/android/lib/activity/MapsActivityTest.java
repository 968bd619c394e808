/*
 * Opens the maps screen in location-picking mode and presses save before any map is ready. It
 * checks that the screen shows the download error toast and stays open without setting a result.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.fragment.CustomMapFragment;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MapsActivityTest extends AppTestBase {


  // The host has no maps service, so the map never becomes ready: taking a place is refused.
  @Test
  public void pickingAPlaceWithoutTheMapsServiceSaysTheMapDidNotLoad() {
    // as the attachment handler starts it for a location
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class);
    intent.putExtra("edit_location_mode", true);
    MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();

    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof CustomMapFragment);
    // clickMenuItem returns true only if the save item existed and was handled.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.save));
    assertEquals(activity.getString(R.string.maps_activity_download_error), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    // No result intent is set, so the caller receives no location.
    assertEquals(null, shadowOf(activity).getResultIntent());
  }
}
