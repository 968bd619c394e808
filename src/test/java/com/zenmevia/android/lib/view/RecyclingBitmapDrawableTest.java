/*
 * Checks that a drawable leaving the bitmap cache recycles its bitmap only when no view still
 * displays it. Two 4×4 drawables are marked cached and then uncached. They differ only in that
 * `shown` is set on an ImageView, so only `hidden` ends up recycled.
 */
package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class RecyclingBitmapDrawableTest extends AppTestBase {

  private final Application context = RuntimeEnvironment.getApplication();

  @Test
  public void thumbnailLeavingTheCacheIsRecycledOnlyWhenNoViewShowsIt() {
    RecyclingBitmapDrawable shown = new RecyclingBitmapDrawable(context.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    RecyclingBitmapDrawable hidden = new RecyclingBitmapDrawable(context.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    // The only difference between the two drawables is this attachment to a view.
    new ImageView(context).setImageDrawable(shown);
    shown.setIsCached(true);
    hidden.setIsCached(true);

    // The cache flag is cleared after the view took `shown`, so its release sees the display
    // reference.
    shown.setIsCached(false);
    hidden.setIsCached(false);

    assertFalse(shown.getBitmap().isRecycled());
    assertTrue(hidden.getBitmap().isRecycled());
  }
}
