/*
 * Robolectric tests open the gallery screen in two ways and check what it shows. The first opens a
 * single stored attachment part, chosen by attachment id and part id. A local HTTP server on a
 * free port serves that part's PNG, and the test waits until the fragment's image view holds the
 * downloaded bitmap. The second opens an array of picked image URIs with a matching orientation
 * array. Its images are PNG files written to the cache directory, and it checks the pager, the
 * first fragment's bitmap, the save button and the indicator dots.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.fragment.GalleryFragment;
import com.zenmevia.android.testing.ScreenHelper;

import com.sun.net.httpserver.HttpServer;
import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes createBitmap and compress produce real PNG bytes, so the widths and
 * heights read back from decoded drawables match the sizes the images were made with.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest extends AppTestBase {

  private static String image(Context context, String name, int width, int height) throws Exception {
    File file = new File(context.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return "file://" + file.getPath();
  }

  // The message list opens the gallery on a stored part whose file is not on the device.
  @Test
  public void downloadsAStoredImageThatIsNotOnTheDeviceAndShowsIt() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The 16x12 PNG is encoded once into memory so the handler can send its exact byte count as
    // the response length.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    // Port 0 lets the system choose a free port; the real port is read back from getAddress when
    // the data URL is built.
    HttpServer parts = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    parts.createContext("/part/1", exchange -> {
      // Every request to /part/1 gets status 200 and the whole PNG; closing the exchange ends the
      // response so the reader sees end of stream.
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    parts.start();
    try {
      MultimediaAttachment attachment = new MultimediaAttachment();
      attachment.setAttachmentKey("k3y");
      attachment.setComplete(true);
      // save has to succeed before getId returns the row id that the part links to.
      assertTrue(attachment.save(context));
      MultimediaAttachmentPart part = new MultimediaAttachmentPart(AttachmentType.IMAGE);
      part.setAttachmentId(attachment.getId());
      part.setPartId(1);
      part.setFileName("photo.png");
      part.setMimeType("image/png");
      // The data URL points at the local server, while the data URI names a cache file that is
      // never written, so the screen has to fetch the part instead of reading it.
      part.setDataUrl("http://localhost:" + parts.getAddress().getPort() + "/part/1");
      part.setDataUri(Uri.fromFile(new File(context.getCacheDir(), "gone.png")));
      part.setComplete(true);
      assertTrue(part.save(context));

      Intent intent = new Intent(context, GalleryActivity.class);
      // These two extras pick the stored part by its attachment id and part id.
      intent.putExtra("attachment_id", part.getAttachmentId());
      intent.putExtra("part_id", part.getPartId());
      GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
      GalleryFragment fragment = (GalleryFragment) activity.getSupportFragmentManager().getFragments().get(0);
      // until then the missing file shows nothing
      ScreenHelper.idleUntil(() -> ((BitmapDrawable) fragment.getImage().getDrawable()).getBitmap() != null);

      // A width of 16 shows the bitmap was decoded from the served PNG.
      assertEquals(16, ((BitmapDrawable) fragment.getImage().getDrawable()).getBitmap().getWidth());
      MultimediaAttachmentPart stored = MultimediaAttachmentPart.list(context, attachment.getId()).get(0);
      // The stored row's data URI no longer names the missing file, so the download was also
      // recorded in the database, not only shown.
      assertNotEquals(part.getDataUri(), stored.getDataUri());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.save).getVisibility());
    } finally {
      // Stopping in finally with no delay frees the port even when an assertion above fails.
      parts.stop(0);
    }
  }

  @Test
  public void pagesThroughThePickedImagesTurnedAsTheirOrientationSays() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // as the picker's long press previews images
    Intent intent = new Intent(context, GalleryActivity.class);
    intent.putExtra("image_uri_array", new String[] {image(context, "a.png", 40, 20), image(context, "b.png", 30, 30)});
    // The orientation array runs parallel to the URI array: 90 for a.png and 0 for b.png.
    intent.putExtra("image_orientation_array", new int[] {90, 0});
    GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

    ViewPager pager = activity.findViewById(R.id.pager);
    assertEquals(2, pager.getAdapter().getCount());
    GalleryFragment first = (GalleryFragment) activity.getSupportFragmentManager().getFragments().get(0);
    Bitmap shown = ((BitmapDrawable) first.getImage().getDrawable()).getBitmap();
    // The 40x20 image turned by 90 degrees comes out 20 wide and 40 high, so the bitmap itself is
    // rotated, not only the view.
    assertEquals(20, shown.getWidth());
    assertEquals(40, shown.getHeight());
    // the images are on the device already: nothing to save
    assertEquals(View.GONE, activity.findViewById(R.id.save).getVisibility());

    pager.setCurrentItem(1);
    LinearLayout dots = activity.findViewById(R.id.indicator);
    assertEquals(2, dots.getChildCount());
    // After moving to page 1, the second of the two dots must be built from the active indicator
    // drawable; getCreatedFromResId reports which resource a drawable came from.
    assertEquals(R.drawable.indicator_active, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
  }
}
