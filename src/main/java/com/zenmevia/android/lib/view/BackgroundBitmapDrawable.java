/*
 * Draws a bitmap through a matrix that onBoundsChange recomputes only when the bounds height
 * changes, so a change in width alone keeps the old matrix. draw fills the canvas with a fixed
 * colour and then paints the bitmap through that matrix. simpleMapping chooses between fitting the
 * whole bitmap inside the bounds and scaling it to cover them with the overflow centred.
 */
package com.zenmevia.android.lib.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class BackgroundBitmapDrawable extends BitmapDrawable {
    private Matrix mMatrix = new Matrix();
    /**
     * Starts at 0, so the first bounds with a non-zero height compute the matrix, and zero-height
     * bounds never do.
     */
    private int moldHeight;
    /**
     * Defaults to false, which selects the covering scale below.
     */
    boolean simpleMapping = false;

    public BackgroundBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(0xaa00ff00);

        canvas.drawBitmap(getBitmap(), mMatrix, null);
    }
    
    protected void onBoundsChange(Rect bounds) {
    	
        if (bounds.height() != this.moldHeight) {
            this.moldHeight = bounds.height();

            Bitmap bitmap = getBitmap();

            // mapping original image dimensions to screen dimensions
            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

            if (this.simpleMapping) {

                RectF viewRect  = new RectF(bounds);
                // CENTER keeps the aspect ratio, fits the whole bitmap inside the bounds and
                // centres it, leaving empty bands on one axis.
                mMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);

            } else {

                float origWidth = bitmapRect.width();
                float origHeight = bitmapRect.height();

                float viewWidth = bounds.width();
                float viewHeight = bounds.height();

                float xScale = 0;
                float yScale = 0;
                float dx     = 0;
                float dy     = 0;

                // Compares aspect ratios by cross-multiplying. When the bitmap is relatively
                // wider, it is scaled to the view height and moved left to centre the overflow;
                // otherwise it is scaled to the width and centred vertically. Example: a 200x100
                // bitmap in 100x100 bounds gives 20000 > 10000, so the scale is 1 and dx = (100 -
                // 200) * 0.5 = -50.
                if (origWidth * viewHeight > viewWidth * origHeight) {
                    xScale = viewHeight / origHeight;
                    yScale = viewHeight / origHeight;
                    dx = (viewWidth - origWidth * xScale) * 0.5f;
                } else {
                    xScale = viewWidth / origWidth;
                    yScale = viewWidth / origWidth;
                    dy = (viewHeight - origHeight * yScale) * 0.5f;
                }

                mMatrix.setScale(xScale, yScale);
                mMatrix.postTranslate(dx, dy);
                
            }


        }
    }
}
