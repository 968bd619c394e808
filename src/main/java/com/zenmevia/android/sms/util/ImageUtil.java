/*
 * Loads, downsamples, crops, rounds, borders and rotates bitmaps for contact avatars, MMS
 * thumbnails and shared images, and guesses an image's MIME type from its leading bytes. The URI
 * entry points first decode only the bounds through decodeAndClose to pick a power-of-two sample
 * size, then decode again from a freshly opened stream, because each decode closes its stream.
 * Results then pass through getRoundedCornerBitmap, which createAvatar and both createMmsThumbnail
 * overloads share. Orientation is read from the media store or from EXIF through an ExifInfo
 * implementation that is loaded by reflection and cached in a static field.
 */
package com.zenmevia.android.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.zenmevia.android.sms.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtil
{
    /**
     * Created lazily on the first EXIF lookup and then reused by every later call.
     */
    private static ExifInfo exifInfo;

    /**
     * Avatar edge length in dp, converted to pixels with the display density in createAvatar.
     */
    private static final int AVATAR_SIZE = 44;
    
    private static final int AVATAR_CORNER_RADIUS = 6;

    /**
     * Thumbnail height in dp; the width follows the source aspect ratio.
     */
    private static final int MMS_THUMBNAIL_IMAGE_SIZE = 90;
    
    private static final int MMS_THUMBNAIL_CORNER_RADIUS = 6;

    private static final int DEFAULT_BACKGROUND_COLOR = 0xFF424242;
    
    private static final int MMS_THUMBNAIL_BORDER_COLOR = 0xFFBEBEBE;

    /**
     * Returns null for a null icon. Otherwise the icon is cropped to a centered square, scaled to
     * AVATAR_SIZE dp and rounded. At density 1.5 that gives a 66 px square with a 9 px corner
     * radius.
     */
    public static Bitmap createAvatar(Context context, Bitmap icon)
    {
        Bitmap avatarIcon = null;

        if(null != icon)
        {
            /* crop a non-square bitmap to a centered square */
            if(icon.getWidth() != icon.getHeight())
            {
                icon = cropBitmap(icon);
            }
            
            float scale = context.getResources().getDisplayMetrics().density;
            
            int size = (int)(AVATAR_SIZE * scale);
            int cornerRadius = (int)(AVATAR_CORNER_RADIUS * scale); 
            
            Bitmap image = Bitmap.createScaledBitmap(icon, size, size, true);
            
            /* create a rounded corner bitmap */
            avatarIcon = getRoundedCornerBitmap(image, cornerRadius);
        }
        return avatarIcon;
    }
    
    /**
     * Paints an opaque rounded rectangle, then draws the source with SRC_IN, so source pixels
     * survive only where the rectangle covered the canvas and the corners stay transparent. The
     * output is always ARGB_8888, is the same size as the input, and the input is not recycled.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundCornerRadiusPx)
    {
        Bitmap roundCornerBitmap = null;
        
        roundCornerBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundCornerBitmap);
        final int color = DEFAULT_BACKGROUND_COLOR;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = roundCornerRadiusPx;

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so the areas outside the rounded shape keep zero
        // alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return roundCornerBitmap;
    }
    
    /**
     * Returns null and logs if opening, decoding or scaling throws.
     */
    public static Bitmap createMmsThumbnail(Context context, Uri uri)
    {
        Bitmap bitmap = null;
        float scale = context.getResources().getDisplayMetrics().density;
        try
        {
            /* load image options */
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: the decode returns no bitmap but fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            decodeAndClose(context.getContentResolver().openInputStream(uri), options);
            
            /* calculate max image size */
            int size = Math.min(options.outHeight, options.outWidth);
            int targetHeight = (int)(MMS_THUMBNAIL_IMAGE_SIZE * scale);
            // Example: a 1200x800 image at density 2 gives targetHeight 180 and targetWidth 270,
            // so targetSize is 270.
            int targetWidth = (int)(options.outWidth * ((float)targetHeight / (float)options.outHeight));
            int targetSize = Math.max(targetHeight, targetWidth);
            
            int load = 1;
            // With that example, size is 800 and count is 2, so load doubles to 2, and the halving
            // below yields an inSampleSize of 1.
            int count = size / targetSize;
            while(load < count)
            {
                load *= 2;
            }
            
            final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            if(load > 1)
            {
                // Uses half of the first power of two that reaches count, so the decoded image
                // stays at or above the target size.
                sampleOptions.inSampleSize = load / 2;
            }
            else
            {
                sampleOptions.inSampleSize = load;
            }
            
            final Bitmap downsampledBitmap = decodeAndClose(
                    context.getContentResolver().openInputStream(uri), sampleOptions);
            
            // Scales, rounds and borders the decoded image; the intermediate decode is recycled
            // afterwards because only the returned thumbnail is kept.
            bitmap = createMmsThumbnail(context, downsampledBitmap);
            
            downsampledBitmap.recycle();
        }
        catch (Exception e)
        {
            App.error("failed to create thumbnail", e);
        }
        return bitmap;
    }
    
    /**
     * The result is scaled to MMS_THUMBNAIL_IMAGE_SIZE dp high, keeps the aspect ratio, and is 2
     * px larger in each dimension because of the 1 px border. The passed image is not recycled
     * here.
     */
    public static Bitmap createMmsThumbnail(Context context, Bitmap image)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        
        int targetHeight = (int)(MMS_THUMBNAIL_IMAGE_SIZE * scale);
        int targetWidth = (int)(image.getWidth() * ((float)targetHeight / (float)image.getHeight()));
        
        int cornerRadius = (int)(MMS_THUMBNAIL_CORNER_RADIUS * scale);
        final int borderWidth = 1;
        final float roundPx = cornerRadius;
        
        // Generate scaled bitmap
        Bitmap filteredDownsampledBitmap =
            Bitmap.createScaledBitmap(image, targetWidth, targetHeight, true);
        Bitmap roundCornerBitmap = getRoundedCornerBitmap(filteredDownsampledBitmap, cornerRadius);
        
        // Generate final bitmap with room for a border
        // on each side
        Bitmap finalBitmap = Bitmap.createBitmap(
                roundCornerBitmap.getWidth() + borderWidth * 2,
                roundCornerBitmap.getHeight() + borderWidth * 2,
                Bitmap.Config.ARGB_8888);
        
        final Paint paint = new Paint();
        Canvas canvas = new Canvas(finalBitmap);
        paint.setAntiAlias(true);
        
        Rect outerRect = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
        Rect innerRect = new Rect(borderWidth, borderWidth, finalBitmap.getWidth() - borderWidth,
                finalBitmap.getHeight() - borderWidth);
        RectF outerRectF = new RectF(outerRect);
        RectF innerRectF = new RectF(innerRect);
        
        paint.setColor(MMS_THUMBNAIL_BORDER_COLOR);
        // Fills the whole canvas with the border color in a rounded shape.
        canvas.drawRoundRect(outerRectF, roundPx, roundPx, paint);
        
        paint.setColor(Color.TRANSPARENT);
        // CLEAR punches the inner rounded rectangle back to transparent, leaving only a 1 px
        // rounded ring.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(innerRectF, roundPx, roundPx, paint);
        
        paint.setColor(MMS_THUMBNAIL_BORDER_COLOR);
        paint.setXfermode(null);
        // Draws the rounded image into the cleared inner area; the xfermode is reset first so this
        // draw composites normally instead of clearing.
        canvas.drawBitmap(roundCornerBitmap, null, innerRectF, paint);
        
        roundCornerBitmap.recycle();
        
        
        return finalBitmap;
    }
    
    /**
     * Scales so the longer side equals targetSize. When upscale is false and the image is already
     * smaller, it is decoded unchanged. Returns null and logs on any failure.
     */
    public static Bitmap shrinkImage(Context context, Uri uri, int targetSize, boolean upscale)
    {
        Bitmap bitmap = null;

        try
        {
            /* load image options */
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeAndClose(openStream(uri, context), options);

            /* check if we have to scale the image */
            int size = Math.max(options.outHeight, options.outWidth);
            if(upscale || size >= targetSize)
            {
                int load = 1;
                // Picks the largest power of two not above count. Example: with size 1000 and
                // target 300, count is 3, load climbs to 4 and drops back to 2. When count is 0
                // during an upscale, load ends at 0, which BitmapFactory treats like 1.
                int count = size / targetSize;
                while(load < count)
                {
                    load *= 2;
                }
                if(load > count)
                {
                    load /= 2;
                }
                
                final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = load;
                
                final Bitmap downsampledBitmap = decodeAndClose(openStream(uri, context), sampleOptions);

                // Resize
                int height = downsampledBitmap.getHeight(), width = downsampledBitmap.getWidth();
                float ratio;
                // Example: a 500x1000 decode with target 300 gives a ratio of 0.3, so the result
                // is 150x300.
                if (height > width) {
                    ratio = (float) targetSize / height;
                    width = (int) ((width * ratio));
                    height = targetSize;
                } else {
                    ratio = (float) targetSize / width;
                    height = (int) (height * ratio);
                    width = targetSize;
                }
                bitmap = Bitmap.createScaledBitmap(downsampledBitmap, width, height, true);
                downsampledBitmap.recycle();
            }
            else
            {
                bitmap = decodeAndClose(openStream(uri, context), null);
            }
        }
        catch (Exception e)
        {
            App.error("failed to shrink image", e);
        }
        return bitmap;
    }

    /**
     * http and https URIs are read over the network through java.net.URL; every other scheme goes
     * through the content resolver.
     */
    private static InputStream openStream(Uri uri, Context context) throws IOException
    {
        InputStream inputStream;
        if("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
        {
            inputStream = new URL(uri.toString()).openStream();
        }
        else
        {
            inputStream = context.getContentResolver().openInputStream(uri);
        }
        return inputStream;
    }

    /**
     * Closes the stream in finally even when decoding throws; a failure to close is logged rather
     * than rethrown, so the decode result is still returned.
     */
    private static Bitmap decodeAndClose(InputStream inputStream, BitmapFactory.Options options)
    {
        try
        {
            return BitmapFactory.decodeStream(inputStream, null, options);
        }
        finally
        {
            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    App.error("failed to close stream", e);
                }
            }
        }
    }

    /**
     * Converts a dp size to pixels and always allows upscaling, so small images are enlarged to
     * the target.
     */
    public static Bitmap createScaledImage(Context context, Uri uri, int targetDpSize)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return shrinkImage(context, uri, (int)(targetDpSize * scale), true);
    }

    /**
     * When rotate is non-zero the passed bitmap is recycled and a new one is returned, so callers
     * must use only the return value. A rotate of 0 returns the same instance.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int rotate)
    {
        if(rotate != 0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            Bitmap rotatedBmp =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);

            bitmap.recycle();
            bitmap = rotatedBmp;
        }
        return bitmap;
    }

    /**
     * Returns a rotation in degrees, or 0 for unknown schemes, no matching row or no data.
     */
    public static int getImageOrientation(Context context, Uri imageUrl)
    {
        int orientation = 0;

        if(imageUrl.getScheme().equals("file"))
        {
            orientation = getImageOrientation(imageUrl.getPath());
        }
        else if(imageUrl.getScheme().equals("content"))
        {
            String[] orientationColumn = {Images.Media.DATA, Images.ImageColumns.ORIENTATION};
            Cursor cursor = context.getContentResolver().query(imageUrl, orientationColumn, null, null, null);
            if(cursor != null && cursor.moveToFirst())
            {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(orientationColumn[0]));
                orientation = cursor.getInt(cursor.getColumnIndexOrThrow(orientationColumn[1]));
                cursor.close();
                // The media store can report 0 for images whose rotation lives only in EXIF, so an
                // absolute file path falls back to reading the file.
                if(orientation == 0 && path != null && path.startsWith("/"))
                {
                    orientation = getImageOrientation(path);
                }
            }
        }
        return orientation;
    }

    /**
     * Returns 0 when SystemUtil reports no EXIF support or when loading the reflected class or
     * reading the file throws.
     */
    public static int getImageOrientation(String filePath)
    {
        if(SystemUtil.supportsExifInterface())
        {
            try
            {
                if(exifInfo == null)
                {
                    // Loads a subclass whose name is ExifInfo's fully qualified name with "5"
                    // appended, so ExifInfo itself is never loaded or instantiated directly here.
                    String className = ExifInfo.class.getName() + "5";
                    Class<? extends ExifInfo> clazz = Class.forName(className).asSubclass(ExifInfo.class);
                    exifInfo = clazz.newInstance();
                }
                return exifInfo.getOrientation(filePath);
            }
            catch (Exception e)
            {
                App.error("failed to load exif information", e);
            }
        }
        return 0;
    }
    
    /**
     * Returns a centered square with a side equal to the shorter dimension. Example: 400 wide by
     * 300 high gives pos 50 and keeps columns 50 to 349 at full height.
     */
    private static Bitmap cropBitmap(Bitmap bitmap)
    {
        Bitmap ret = null;
        
        int h = bitmap.getHeight();
        int w = bitmap.getWidth(); 
        int pos = Math.abs(h - w) / 2;
                        
        if(h > w) 
        {
            ret = Bitmap.createBitmap(bitmap, 0, pos, w, w);
        } 
        else
        {
            ret = Bitmap.createBitmap(bitmap, pos, 0, h, h);
        }
        return ret;
    }
    
    /**
     * Matches the first bytes against the GIF, PNG and JPEG signatures. Returns null for null
     * data, data too short to match, or an unknown format; the length checks keep the index reads
     * in range.
     */
    public static String guessImageType(byte[] data)
    {
        String type = null;
        if(data == null)
        {
            type = null;
        }
        else if(data.length >= 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
        {
            type = "image/gif";
        }
        else if(data.length >= 4 && data[0] == (byte)0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
        {
            type = "image/png";
        }
        else if(data.length >= 2 && data[0] == (byte)0xff && data[1] == (byte)0xd8)
        {
            type = "image/jpeg";
        }
        return type;
    }
}
