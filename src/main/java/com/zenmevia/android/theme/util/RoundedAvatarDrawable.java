/*
 * Turns any drawable into a bitmap once, then paints that bitmap through a BitmapShader inside an
 * oval. The constructor fixes the bitmap and the paint. onBoundsChange stores the bounds and
 * rescales the shader so the bitmap maps onto them, and draw fills that oval. Alpha and color
 * filter are applied to the shared paint and trigger a redraw.
 */
package com.zenmevia.android.theme.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws an avatar image as a circle (an oval for non-square bounds) filling the drawable's
 * bounds.
 */
public class RoundedAvatarDrawable extends Drawable {

    /**
     * Either the drawable's own bitmap or a new one it was drawn into; the intrinsic size reports
     * its dimensions.
     */
    private final Bitmap bitmap;
    private final Paint paint;
    private final RectF bounds = new RectF();

    public RoundedAvatarDrawable(Drawable drawable) {
        bitmap = toBitmap(drawable);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // CLAMP would repeat the edge pixels, but with the matrix from onBoundsChange the bitmap
        // already covers the whole oval.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    /**
     * A drawable without an intrinsic size is rendered at 1x1, so it still draws its color.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables such as a ColorDrawable report -1 as their intrinsic size; clamping to 1 gives
        // createBitmap a positive size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the bounds of the passed drawable itself.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        bounds.set(rect);
        // Scales the image to the bounds so the whole avatar fills the circle.
        Matrix matrix = new Matrix();
        // FILL scales each axis separately. A 100x50 bitmap in 200x200 bounds is scaled 2x across
        // and 4x down, so a non-square image is stretched rather than cropped.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds, Matrix.ScaleToFit.FILL);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(bounds, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the oval are never painted.
        return PixelFormat.TRANSLUCENT;
    }
}
