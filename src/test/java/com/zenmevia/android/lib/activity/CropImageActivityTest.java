/*
 * Writes a 300 by 100 PNG that is red except for a blue middle square, and runs the crop screen
 * with the intent App.getIntentCropImage builds. Saving must return RESULT_OK, turn the wallpaper
 * setting on and write a square file of the intent's outputX size holding only the blue part. It
 * must also send the wallpaper-updated broadcast.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.testing.ScreenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics gives real bitmap encoding and pixel values, which the colour checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest extends AppTestBase {

  @Test
  public void cutsTheMiddleSquareAndStoresItAsTheMessageListWallpaper() throws Exception {
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    // a wide picture: red left and right, blue in the middle square
    Bitmap picture = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.RED);
    // Columns 100 to 199 over all 100 rows turn blue: the square centred in the 300-pixel-wide
    // picture.
    for (int x = 100; x < 200; x++) {
      for (int y = 0; y < 100; y++) {
        picture.setPixel(x, y, Color.BLUE);
      }
    }
    File file = new File(caller.getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    Intent intent = App.getIntentCropImage(caller, Uri.fromFile(file), 0.5f);
    // The expected size is read back from the intent rather than fixed, so the test follows
    // whatever outputX getIntentCropImage sets.
    int size = intent.getIntExtra("outputX", 0);
    CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    // The assertion fails if the save item is missing; clicking it runs the crop and the write.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.save));

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(App.getAccountPreferences().isWallpaperActivated());
    Bitmap wallpaper;
    try (FileInputStream in = new FileInputStream(
        new File(CropImageActivity.WALLPAPER_FOLDER, activity.getString(R.string.wallpaper_file)))) {
      wallpaper = BitmapFactory.decodeStream(in);
    }
    assertEquals(size, wallpaper.getWidth());
    assertEquals(size, wallpaper.getHeight());
    // the red sides are cut away (the file is a JPEG, so colours are near, not exact)
    int edge = wallpaper.getPixel(2, size / 2);
    assertTrue(Color.blue(edge) > 200 && Color.red(edge) < 60);
    List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
    // Only the last broadcast is compared, so earlier broadcasts do not matter.
    assertEquals("com.zenmevia.android.lib.INTENT_WALLPAPER_UPDATED", broadcasts.get(broadcasts.size() - 1).getAction());
  }
}
