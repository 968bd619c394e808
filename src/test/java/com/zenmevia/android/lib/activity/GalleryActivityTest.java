package com.zenmevia.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.fragment.GalleryFragment;
import com.zenmevia.android.testing.ScreenHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

  @After
  public void dropFirebase() {
    ScreenHelper.dropFirebase(RuntimeEnvironment.getApplication());
  }

  private static String image(Context context, String name, int width, int height) throws Exception {
    File file = new File(context.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return "file://" + file.getPath();
  }

  @Test
  public void pagesThroughThePickedImagesTurnedAsTheirOrientationSays() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // as the picker's long press previews images
    Intent intent = new Intent(context, GalleryActivity.class);
    intent.putExtra("image_uri_array", new String[] {image(context, "a.png", 40, 20), image(context, "b.png", 30, 30)});
    intent.putExtra("image_orientation_array", new int[] {90, 0});
    GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

    ViewPager pager = activity.findViewById(R.id.pager);
    assertEquals(2, pager.getAdapter().getCount());
    GalleryFragment first = (GalleryFragment) activity.getSupportFragmentManager().getFragments().get(0);
    Bitmap shown = ((BitmapDrawable) first.getImage().getDrawable()).getBitmap();
    assertEquals(20, shown.getWidth());
    assertEquals(40, shown.getHeight());
    // the images are on the device already: nothing to save
    assertEquals(View.GONE, activity.findViewById(R.id.save).getVisibility());

    pager.setCurrentItem(1);
    LinearLayout dots = activity.findViewById(R.id.indicator);
    assertEquals(2, dots.getChildCount());
    assertEquals(R.drawable.indicator_active, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
  }
}
