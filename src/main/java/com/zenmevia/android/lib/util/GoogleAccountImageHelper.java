/*
 * Keeps a Google account avatar cached as user_image.png in the app's files directory.
 * getGoogleAccountImage decodes that file and returns it straight away unless forceRefresh is set
 * or the file is missing. Otherwise AsyncImageRetriever downloads the image on a background
 * thread, the wrapping callback saves it as PNG, and the caller gets the bitmap.
 * deleteGoogleAccountImage removes the file so the next fetch downloads again. The callback
 * receives null when downloading or saving fails.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

public class GoogleAccountImageHelper {

  private static Logger logger = Logger.getLogger(GoogleAccountImageHelper.class);

  public interface ImageFetchedCallback {
    public void onImageFetched(Bitmap image, boolean fromCache);
  }

  /**
   * A failed delete is only logged at debug level, and the caller is not told.
   */
  public static void deleteGoogleAccountImage(Context context) {
    File appDir = context.getFilesDir();
    File userImage = new File(appDir, "user_image.png");
    if (userImage.exists()) {
      boolean result = userImage.delete();

      if (!result) {
        if (logger.isDebugEnabled()) {
          logger.debug("Dedeletion of google avatar failed");
        }
      }
    }
  }

  /**
   * On a cache hit the callback runs synchronously before this method returns.
   * BitmapFactory.decodeFile yields null for an unreadable file, and that null is passed on with
   * fromCache true.
   */
  public static void getGoogleAccountImage(Context context, String imageUrl,
      boolean forceRefresh, final ImageFetchedCallback callback) {
    File appDir = context.getFilesDir();
    final File userImage = new File(appDir, "user_image.png");
    if (!forceRefresh && userImage.exists()) {
      Bitmap bitmap = BitmapFactory.decodeFile(userImage.getAbsolutePath());
      callback.onImageFetched(bitmap, true);
    } else {
      // Wraps the caller's callback so the downloaded bitmap is written to the cache file before
      // it is forwarded. fromCache arrives here as false from onPostExecute.
      new AsyncImageRetriever(new ImageFetchedCallback() {
        @Override
        public void onImageFetched(Bitmap image, boolean fromCache) {
          try {
            if (logger.isDebugEnabled()) {
              logger.debug("saving google avatar to: "
                  + userImage.getAbsolutePath());
            }
            if (image == null) {
              throw new IOException("google avatar download returned no image");
            }
            FileOutputStream fos = new FileOutputStream(
                userImage.getAbsolutePath());
            // A failed download (null image) is rejected above, so the callback gets null.
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            callback.onImageFetched(image, fromCache);
          } catch (Exception e) {
            if (logger.isDebugEnabled()) {
              logger.debug("error at saving google avatar: " + e.toString());
            }
            // A file write error also ends here, so the caller gets null even though the download
            // itself returned a bitmap.
            callback.onImageFetched(null, fromCache);
          }
        }
      }).execute(imageUrl);
    }
  }

  /**
   * Only the first parameter is used, as the image URL.
   */
  public static class AsyncImageRetriever extends AsyncTask<String, Void, Bitmap> {

    private ImageFetchedCallback callback;

    public AsyncImageRetriever(ImageFetchedCallback callback) {
      this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      String url = params[0];
      Bitmap result = null;

      try {
        InputStream in = new URL(url).openStream();
        // decodeStream returns null for data that is not a decodable image, and an IOException
        // from opening or reading also leaves the result null.
        result = BitmapFactory.decodeStream(in);
        in.close();
      } catch (IOException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("error at retrieving google avatar: " + e.toString());
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      super.onPostExecute(result);
      callback.onImageFetched(result, false);
    }
  }
}
