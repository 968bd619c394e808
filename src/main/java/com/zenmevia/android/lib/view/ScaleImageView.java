/*
 * Draws its image through one Matrix that fit, zoomBy and keepInView change in turn. fit computes
 * the scale that shows the whole image, zoomBy multiplies the current scale within bounds, and
 * keepInView shifts the result into place and applies it. Every touch goes to both a scale
 * detector and a gesture detector. Dragging pans only while zoomed, and changes of the zoomed flag
 * reach the zoom listener.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image into the view and lets the user zoom it with two fingers or
 * a double tap, and move it while zoomed. A single tap is reported as an image click.
 */
public class ScaleImageView extends ImageView {

    public interface OnZoomListener {
        void onZoom(boolean zoomed);
    }

    public interface OnImageClickListener {
        void onImageClick();
    }

    /**
     * Relative to fitScale, not to the image's pixel size.
     */
    private static final float MAX_ZOOM = 4.0f;

    private static final float DOUBLE_TAP_ZOOM = 2.0f;

    private final Matrix matrix = new Matrix();

    /**
     * Scratch array reused to read the matrix, so zooming allocates nothing per event.
     */
    private final float[] values = new float[9];

    /**
     * The scale at which the image fits the view.
     */
    private float fitScale = 1.0f;

    private boolean zoomed = false;

    private ScaleGestureDetector scaleDetector;

    private GestureDetector gestureDetector;

    private OnZoomListener onZoomListener;

    private OnImageClickListener onImageClickListener;

    public ScaleImageView(Context context) {
        super(context);
        // The MATRIX scale type makes setImageMatrix control placement; other scale types ignore
        // the matrix.
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoomed) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to move the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                }
                return zoomed;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoomed) {
                    fit();
                }
                else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onImageClickListener != null) {
                    onImageClickListener.onImageClick();
                }
                return true;
            }
        });
    }

    public void setOnZoomListener(OnZoomListener onZoomListener) {
        this.onZoomListener = onZoomListener;
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A new bitmap always starts at the fitting scale, unzoomed.
        fit();
    }

    /**
     * Fits the image into the view again, e.g. after the screen turned.
     */
    public void configarationChanged() {
        // Posted so the fit runs after the next layout has given the view its new size.
        post(new Runnable() {
            @Override
            public void run() {
                fit();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always returns true, because a view that rejects the down event gets none of the rest of
        // the gesture.
        return true;
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // There is nothing to fit before layout or for an image without an intrinsic size, such as
        // a colour drawable, which reports -1.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        // For example, a 1000x500 image in a 500x500 view gives min(0.5, 1.0) = 0.5. The image
        // becomes 500x250, and keepInView centres it vertically with an offset of 125.
        fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.setScale(fitScale, fitScale);
        keepInView();
        setZoomed(false);
    }

    /**
     * Zooms around the focus point, between the fitting scale and MAX_ZOOM times it.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }

        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // Only MSCALE_X is read because scaling is always uniform. For example, fitScale 0.5,
        // scale 1.8 and a pinch factor of 1.5 would give 2.7, which is clamped to 2.0, so
        // postScale applies 2.0 / 1.8.
        float newScale = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
        matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        keepInView();
        // The 1 percent margin keeps a scale left a hair above fitScale by float rounding from
        // counting as zoomed.
        setZoomed(newScale > fitScale * 1.01f);
    }

    /**
     * Centres the image where it is smaller than the view and keeps the view covered where it is
     * larger.
     */
    private void keepInView() {
        // Maps the image bounds through the matrix to find where the image lands in the view.
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);

        matrix.postTranslate(getOffset(rect.left, rect.right, getWidth()), getOffset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift along one axis. A span no longer than size is centred: start 10, end 210
     * and size 500 give 150 - 10 = 140. A longer span with a gap at the start moves back by start,
     * one with a gap at the end moves forward by size - end, and otherwise it stays put.
     */
    private static float getOffset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void setZoomed(boolean zoomed) {
        // The listener hears only real changes, not every zoom step.
        if (this.zoomed != zoomed) {
            this.zoomed = zoomed;
            if (onZoomListener != null) {
                onZoomListener.onZoom(zoomed);
            }
        }
    }
}
