/*
 * Wraps another Drawable and recolors it from a ColorStateList as its state changes, applying the
 * chosen color as a color filter with a PorterDuff mode. Nearly every Drawable call is passed
 * straight to the wrapped drawable. The wrapper also registers itself as that drawable's callback,
 * so redraw and animation requests from it travel up through this object to whatever holds the
 * wrapper. The tint is applied only in setState, so no filter is set before the first state
 * change, and mCurrentColor remembers the last applied color so that a repeated state does no
 * work.
 */
package com.zenmevia.android.theme.view;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class TintingDrawable extends Drawable implements Drawable.Callback
{
    /**
     * Does all the actual drawing; the constructor calls setCallback on it at once, so it must not
     * be null.
     */
    private Drawable mDrawable;
    private final ColorStateList mTintStateList;
    private final PorterDuff.Mode mTintMode;
    /**
     * Last color applied by updateTint; it starts at 0, which matches a wrapped drawable that has
     * no filter yet.
     */
    private int mCurrentColor;

    public TintingDrawable(Drawable drawable, ColorStateList tintStateList)
    {
        // SRC_ATOP paints the tint only over the drawable's own non-transparent pixels.
        this(drawable, tintStateList, PorterDuff.Mode.SRC_ATOP);
    }

    public TintingDrawable(Drawable drawable, ColorStateList tintStateList,
            PorterDuff.Mode tintMode)
    {
        this.mDrawable = drawable;
        // Routes the wrapped drawable's invalidate and schedule requests to invalidateDrawable,
        // scheduleDrawable and unscheduleDrawable below.
        drawable.setCallback(this);
        this.mTintStateList = tintStateList;
        this.mTintMode = tintMode;
    }

    /**
     * Returns true only when the applied color really changed, and setState passes that on so the
     * view redraws.
     */
    private boolean updateTint(int[] state)
    {
        if (this.mTintStateList != null)
        {
            // The current color is the fallback, so a state the list does not match keeps the
            // present tint. Example: with a list holding only a pressed entry of red, pressing
            // gives red, which differs from 0, so the filter is set and true is returned;
            // releasing falls back to red, which is equal, so false is returned.
            int newColor = this.mTintStateList.getColorForState(state, this.mCurrentColor);
            if (newColor != this.mCurrentColor)
            {
                // a color of 0 removes the tint from the wrapped drawable
                if (newColor != 0)
                {
                    this.mDrawable.setColorFilter(newColor, this.mTintMode);
                }
                else
                {
                    this.mDrawable.clearColorFilter();
                }
                this.mCurrentColor = newColor;
                return true;
            }
        }
        return false;
    }

    public void draw(Canvas canvas)
    {
        this.mDrawable.draw(canvas);
    }

    public int getChangingConfigurations()
    {
        return this.mDrawable.getChangingConfigurations();
    }

    public Drawable getCurrent()
    {
        return this.mDrawable.getCurrent();
    }

    public int getIntrinsicHeight()
    {
        return this.mDrawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth()
    {
        return this.mDrawable.getIntrinsicWidth();
    }

    public int getMinimumHeight()
    {
        return this.mDrawable.getMinimumHeight();
    }

    public int getMinimumWidth()
    {
        return this.mDrawable.getMinimumWidth();
    }

    public int getOpacity()
    {
        return this.mDrawable.getOpacity();
    }

    public boolean getPadding(Rect padding)
    {
        return this.mDrawable.getPadding(padding);
    }

    public int[] getState()
    {
        return this.mDrawable.getState();
    }

    public Region getTransparentRegion()
    {
        return this.mDrawable.getTransparentRegion();
    }

    public void invalidateDrawable(Drawable who)
    {
        // Any invalidation of the wrapped drawable is re-sent as an invalidation of the wrapper,
        // so hosts see it as coming from this object.
        invalidateSelf();
    }

    public boolean isAutoMirrored()
    {
        return DrawableCompat.isAutoMirrored(this.mDrawable);
    }

    public boolean isStateful()
    {
        // Reports stateful if either the tint list or the wrapped drawable varies by state, so
        // views call setState for either reason.
        return ((this.mTintStateList != null) && this.mTintStateList.isStateful())
                || this.mDrawable.isStateful();
    }

    public void jumpToCurrentState()
    {
        DrawableCompat.jumpToCurrentState(this.mDrawable);
    }

    protected boolean onLevelChange(int level)
    {
        return this.mDrawable.setLevel(level);
    }

    public void scheduleDrawable(Drawable who, Runnable what, long when)
    {
        // Frames scheduled by the wrapped drawable are rescheduled under this drawable so its own
        // callback runs them.
        scheduleSelf(what, when);
    }

    public void setAlpha(int alpha)
    {
        this.mDrawable.setAlpha(alpha);
    }

    public void setAutoMirrored(boolean mirrored)
    {
        DrawableCompat.setAutoMirrored(this.mDrawable, mirrored);
    }

    public void setBounds(int left, int top, int right, int bottom)
    {
        // The wrapper's own bounds are updated too, so getBounds on it agrees with what the
        // wrapped drawable draws.
        super.setBounds(left, top, right, bottom);
        this.mDrawable.setBounds(left, top, right, bottom);
    }

    public void setChangingConfigurations(int configs)
    {
        this.mDrawable.setChangingConfigurations(configs);
    }

    public void setColorFilter(ColorFilter cf)
    {
    }

    public void setDither(boolean dither)
    {
        this.mDrawable.setDither(dither);
    }

    public void setFilterBitmap(boolean filter)
    {
        this.mDrawable.setFilterBitmap(filter);
    }

    public void setHotspot(float x, float y)
    {
        DrawableCompat.setHotspot(this.mDrawable, x, y);
    }

    public void setHotspotBounds(int left, int top, int right, int bottom)
    {
        DrawableCompat.setHotspotBounds(this.mDrawable, left, top, right, bottom);
    }

    public boolean setState(int[] stateSet)
    {
        // updateTint must stay on the left of ||. Otherwise it would be skipped whenever the
        // wrapped drawable reports a change.
        super.setState(stateSet);
        boolean changed = this.mDrawable.setState(stateSet);
        // Both the wrapped drawable and the tint are updated on every call, and the result is true
        // if either changed.
        return (updateTint(stateSet)) || (changed);
    }

    public void setTint(int tintColor)
    {
        DrawableCompat.setTint(this.mDrawable, tintColor);
    }

    public void setTintList(ColorStateList tint)
    {
        DrawableCompat.setTintList(this.mDrawable, tint);
    }

    public void setTintMode(PorterDuff.Mode tintMode)
    {
        DrawableCompat.setTintMode(this.mDrawable, tintMode);
    }

    public boolean setVisible(boolean visible, boolean restart)
    {
        // Visibility goes to this drawable first, and because of the || the wrapped drawable's
        // setVisible is reached only when the super call returns false.
        return (super.setVisible(visible, restart))
                || (this.mDrawable.setVisible(visible, restart));
    }

    public void unscheduleDrawable(Drawable who, Runnable what)
    {
        unscheduleSelf(what);
    }
}
