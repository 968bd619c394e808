/*
 * Static helpers for loading, sizing, rotating and identifying images on Android. shrinkImage
 * drives the main path: decodeUri, which opens the stream through openStream (a java.net.URL for
 * http/https, the content resolver otherwise), runs once with inJustDecodeBounds to read the
 * dimensions and again with a power-of-two inSampleSize, and the result is then scaled so its
 * longer side equals maxSize. Because the stream is opened twice, the URI must be readable more
 * than once. getImageOrientation yields rotation degrees from a provider row or EXIF data for
 * rotateImage to apply, and createAvatar centre-crops, scales and rounds a bitmap.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.theme.util.ThemeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

public class ImageUtil
{
  private static Logger logger = Logger.getLogger(ImageUtil.class);

  /**
   * Returns 1 unless a bound dimension exceeds the request. Example: 4000x3000 with a 1000x1000
   * request gives widthRatio 4 and heightRatio 3, so 3 is returned.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options,
      int reqWidth, int reqHeight)
  {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if ((height > reqHeight) || (width > reqWidth))
    {
      // Calculate ratios of height and width to requested height and width
      final int heightRatio = Math.round((float)height / (float)reqHeight);
      final int widthRatio = Math.round((float)width / (float)reqWidth);

      // Choose the smallest ratio as inSampleSize value, this will guarantee
      // a final image with both dimensions larger than or equal to the
      // requested height and width.
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }

    return inSampleSize;
  }

  /**
   * Uses the application context's density and rounds, so 10 dp at density 1.5 gives 15 px.
   */
  public static int convertDpToPx(int dp)
  {
    final float density = App.getContext().getResources().getDisplayMetrics().density;
    return Math.round(dp * density);
  }

  /**
   * Returns null for null input; otherwise the result is a square bitmap, 64 dp on a side, with
   * corners rounded by ThemeUtil.
   */
  public static Bitmap createAvatar(Context context, Bitmap bitmap)
  {
    if (bitmap == null)
    {
      return null;
    }

    // create square bitmap
    if (bitmap.getWidth() != bitmap.getHeight())
    {
      bitmap = cropBitmap(bitmap);
    }

    final float density = context.getResources().getDisplayMetrics().density;
    // The cast truncates, so density 2.0 gives 128 px and density 1.33 gives 85 px.
    final int minSize = (int)(64.0f * density);

    bitmap = Bitmap.createScaledBitmap(bitmap, minSize, minSize, true);
    bitmap = ThemeUtil.createRoundBitmap(bitmap);
    return bitmap;
  }

  /**
   * Passes force=true, so images smaller than the limit are scaled up until their longer side
   * reaches maxSizeDp converted to pixels.
   */
  public static Bitmap createScaledImage(Context context, Uri uri, int maxSizeDp)
  {
    final float density = context.getResources().getDisplayMetrics().density;
    final int maxSizePx = (int)(maxSizeDp * density);

    return shrinkImage(context, uri, maxSizePx, true);
  }

  /**
   * Keeps the centred square whose side is the shorter dimension. Example: 300x500 gives diff 200
   * and offset 100, keeping rows 100 to 399; with an odd diff the offset rounds down and the extra
   * pixel is cut from the far edge.
   */
  private static Bitmap cropBitmap(Bitmap bitmap)
  {
    final int height = bitmap.getHeight();
    final int width = bitmap.getWidth();

    final int diff = Math.abs(height - width);
    final int offset = diff / 2;

    if (height > width)
    {
      bitmap = Bitmap.createBitmap(bitmap, 0, offset, width, width);
    }
    else
    {
      bitmap = Bitmap.createBitmap(bitmap, offset, 0, height, height);
    }

    return bitmap;
  }

  /**
   * A null bitmap counts as 0 bytes.
   */
  public static int getBitmapByteCount(Bitmap bitmap)
  {
    if (bitmap == null)
    {
      return 0;
    }

    return bitmap.getByteCount();
  }

  /**
   * Reads in 1 KiB chunks until end of stream; the stream is left open for the caller to close.
   */
  public static byte[] getBytesFromInputStream(InputStream is) throws IOException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];

    while (true)
    {
      int len = is.read(buffer);
      if (len == -1)
      {
        break;
      }
      os.write(buffer, 0, len);
    }

    return os.toByteArray();
  }

  /**
   * For file URIs the EXIF data is read from the path. For content URIs, a non-zero provider
   * ORIENTATION value, or a missing or non-absolute DATA path, is returned as is; otherwise the
   * file's EXIF data decides. Other schemes, empty cursors and failed queries give 0.
   */
  public static int getImageOrientation(Context context, Uri uri)
  {
    if (uri.getScheme().equals("file"))
    {
      return getImageOrientation(uri.getPath());
    }
    else if (uri.getScheme().equals("content"))
    {
      Cursor c = null;

      try
      {
        final String[] projection = new String[]
        {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION
        };

        c = context.getContentResolver().query(uri, projection, null, null, null);

        if ((c != null) && (c.moveToFirst()))
        {
          final String path = c.getString(c.getColumnIndexOrThrow(projection[0]));
          final int orientation = c.getInt(c.getColumnIndexOrThrow(projection[1]));

          if ((orientation != 0) || (path == null) || (!path.startsWith("/")))
          {
            return orientation;
          }

          return getImageOrientation(path);
        }
      }
      catch (IllegalArgumentException e)
      {
        try
        {
          // The first cursor is closed before the second query and c is set to null, so if that
          // query throws, the finally block does not close the same cursor again.
          if (c != null)
          {
            c.close();
            c = null;
          }

          final String[] projection = new String[]
          {
            MediaStore.Images.ImageColumns.ORIENTATION
          };

          c = context.getContentResolver().query(uri, projection, null, null, null);

          if ((c != null) && (c.moveToFirst()))
          {
            final int orientation = c.getInt(c.getColumnIndexOrThrow(projection[0]));

            return orientation;
          }
        }
        catch (IllegalArgumentException ex)
        {
          if (logger.isInfoEnabled())
          {
            logger.info("unable to get image orientation (no data & orientation column) for uri: "
                + uri.toString());
          }
        }
      }
      finally
      {
        if (c != null)
        {
          c.close();
        }
      }
    }

    return 0;
  }

  /**
   * Compares only the leading magic bytes; the length checks keep short arrays from being indexed
   * out of range. Unknown formats and null input give null.
   */
  public static String guessImageType(byte[] bytes)
  {
    if (bytes == null)
    {
      return null;
    }

    if ((bytes.length >= 3) && (bytes[0] == 'G') && (bytes[1] == 'I') && (bytes[2] == 'F'))
    {
      return "image/gif";
    }

    if ((bytes.length >= 4) && (bytes[0] == (byte)0x89) && (bytes[1] == 'P') && (bytes[2] == 'N')
        && (bytes[3] == 'G'))
    {
      return "image/png";
    }

    if ((bytes.length >= 2) && (bytes[0] == (byte)0xFF) && (bytes[1] == (byte)0xD8))
    {
      return "image/jpeg";
    }

    return null;
  }

  private static InputStream openStream(Uri uri, Context context) throws IOException
  {
    if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
    {
      final URL url = new URL(uri.toString());
      return url.openStream();
    }
    else
    {
      return context.getContentResolver().openInputStream(uri);
    }
  }

  /**
   * When o.inJustDecodeBounds is set, decodeStream returns no bitmap and only fills o.outWidth and
   * o.outHeight. A failure while closing the stream is logged and does not replace the result.
   */
  private static Bitmap decodeUri(Uri uri, Context context, BitmapFactory.Options o)
      throws IOException
  {
    final InputStream is = openStream(uri, context);
    try
    {
      return BitmapFactory.decodeStream(is, null, o);
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          logger.debug("failed to close stream for " + uri, e);
        }
      }
    }
  }

  /**
   * When createBitmap returns a new object the source is recycled, so callers must use only the
   * returned bitmap afterwards. Degree 0 returns the input untouched.
   */
  public static Bitmap rotateImage(Bitmap bitmap, int degree)
  {
    if (degree != 0)
    {
      final Matrix matrix = new Matrix();
      matrix.postRotate(degree);

      final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
          bitmap.getHeight(), matrix, true);

      if (!rotatedBitmap.equals(bitmap))
      {
        bitmap.recycle();
        bitmap = rotatedBitmap;
      }
    }
    return bitmap;
  }

  /**
   * Example: 3000x2000 with maxSize 800 gives scale 3000/800 = 3, so t grows to 4 and is halved to
   * 2. The image decodes at 1500x1000 and is resized to 800x533. Any exception, including a stream
   * that fails to decode, yields null.
   */
  public static Bitmap shrinkImage(Context context, Uri uri, int maxSize, boolean force)
  {
    try
    {
      // Decode image size
      final BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      decodeUri(uri, context, o);

      // Without force, an image whose longer side is below maxSize is decoded at full size and not
      // resized.
      if (!force && (Math.max(o.outHeight, o.outWidth) < maxSize))
      {
        return decodeUri(uri, context, null);
      }

      // Find the correct scale value. It should be the power of 2.
      int scale = Math.max(o.outHeight, o.outWidth) / maxSize;
      int t = 1;

      while (t < scale)
      {
        t *= 2;
      }

      // The result is the largest power of two not above the integer ratio, so the decoded longer
      // side stays at or above maxSize. A ratio of 0 leaves scale 0, which BitmapFactory treats as
      // 1.
      if (t > scale)
      {
        scale = t / 2;
      }
      else
      {
        scale = t;
      }

      // Decode with inSampleSize
      final BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = scale;
      Bitmap bitmap = decodeUri(uri, context, o2);

      final int h = bitmap.getHeight();
      final int w = bitmap.getWidth();

      int newHeight = 0;
      int newWidth = 0;

      // The longer side is set to maxSize and the other is scaled by the same factor and
      // truncated; a square image takes the else branch and comes out maxSize by maxSize.
      if (h > w)
      {
        newHeight = maxSize;
        newWidth = (int)(w * ((float)newHeight / h));
      }
      else
      {
        newWidth = maxSize;
        newHeight = (int)(h * ((float)newWidth / w));
      }

      final Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

      if (!resizedBitmap.equals(bitmap))
      {
        bitmap.recycle();
        bitmap = resizedBitmap;
      }

      return bitmap;
    }
    catch (Exception e)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("failed to shrink image: " + uri.toString());
      }
      return null;
    }
  }

  /**
   * Only the three rotate tags map to degrees; flips, transposes, a missing tag (-1) and read
   * errors all give 0.
   */
  public static int getImageOrientation(String path)
  {
    try
    {
      final ExifInterface exif = new ExifInterface(path);
      final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

      if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
      {
        return 90;
      }

      if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
      {
        return 180;
      }

      if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
      {
        return 270;
      }
    }
    catch (IOException e)
    {
      logger.info("get image rotation from " + path + " failed", e);
    }

    return 0;
  }
}
