/*
 * Drives a ScaleImageView with synthetic touch events and reads its zoom from the image matrix.
 * The shared clock `time` stamps every event, so two taps in a row fall inside the double-tap
 * window. After each gesture the main looper is idled and the clock is resynced. A double tap
 * zooms in, a second one fits again, and a lone tap is reported as a click, in that order.
 */
package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

public class ScaleImageViewTest extends AppTestBase {

  private final List<String> events = new ArrayList<String>();

  private ScaleImageView image;

  private long time = SystemClock.uptimeMillis();

  private void tap() {
    image.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
    image.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    // Down at t and up at t+50 make one tap. The next down then lands at t+150, 100 ms after this
    // up, close enough to pair into a double tap.
    time += 150;
  }

  private float scale() {
    float[] values = new float[9];
    image.getImageMatrix().getValues(values);
    // MSCALE_X alone is read because a fitted or zoomed image is scaled uniformly in both
    // directions.
    return values[Matrix.MSCALE_X];
  }

  // GalleryFragment stops paging while the image is zoomed and shows its indicator on a click.
  @Test
  public void doubleTapZoomsAndFitsAgainAndSingleTapClicks() {
    image = new ScaleImageView(RuntimeEnvironment.getApplication());
    image.setOnZoomListener(zoomed -> events.add("zoom " + zoomed));
    image.setOnImageClickListener(() -> events.add("click"));
    image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    image.layout(0, 0, 200, 400);
    // A 100×100 bitmap fitted into a 200×400 view scales by the smaller ratio, min(200/100,
    // 400/100) = 2.
    assertEquals(2.0f, scale(), 0.001f);

    tap();
    tap();
    // The double tap doubles the fit scale, from 2 to 4.
    assertEquals(4.0f, scale(), 0.001f);
    // Idling lets pending gesture callbacks and animations finish and advances the clock. `time`
    // is then resynced so later events are not stamped in the past.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    time = SystemClock.uptimeMillis();
    tap();
    tap();
    assertEquals(2.0f, scale(), 0.001f);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    time = SystemClock.uptimeMillis();
    tap();
    // A single tap is confirmed only after the double-tap timeout passes with no second tap, so
    // the looper must run before the events are checked.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

    assertEquals(List.of("zoom true", "zoom false", "click"), events);
  }
}
