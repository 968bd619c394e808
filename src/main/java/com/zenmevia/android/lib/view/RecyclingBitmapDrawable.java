/*
 * Recycles its bitmap once it is marked uncached while no view holds the drawable as its callback.
 */
package com.zenmevia.android.lib.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that a memory cache holds; its bitmap is recycled when the cache lets it go
 * and no view shows it.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private boolean cached;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void setIsCached(boolean isCached) {
        cached = isCached;

        // a view that shows the drawable is its callback
        Bitmap bitmap = getBitmap();
        // Recycling frees the pixel memory at once, and drawing a recycled bitmap afterwards
        // throws. That is why recycling waits until no view shows the drawable and skips a bitmap
        // that is already recycled.
        if (!cached && getCallback() == null && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
