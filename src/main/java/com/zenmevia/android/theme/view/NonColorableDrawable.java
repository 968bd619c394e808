/*
 * Wraps another drawable and forwards drawing, sizing, state, level, theme and visibility calls to
 * it, but drops every color filter and tint call so the wrapped image keeps its own colors. The
 * wrapped drawable is given a relay callback that passes its invalidate and schedule requests back
 * through the wrapper to whoever holds the wrapper. Bounds reach the wrapped drawable through
 * onBoundsChange and the level through onLevelChange. State is forwarded straight through
 * setState, while mutate and onStateChange act on the wrapped drawable but answer for the wrapper.
 */
package com.zenmevia.android.theme.view;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NonColorableDrawable extends Drawable {

   /**
    * The drawable that does all drawing and sizing; set once in the constructor and never
    * replaced.
    */
   private Drawable composite;

   /**
    * Relays invalidation and scheduling from the wrapped drawable to the wrapper's own callback,
    * so a view holding the wrapper redraws when the wrapped drawable changes or animates.
    */
   private final Callback compositeCallback = new Callback() {
      @Override
      public void invalidateDrawable(Drawable who) {
         invalidateSelf();
      }

      @Override
      public void scheduleDrawable(Drawable who, Runnable what, long when) {
         scheduleSelf(what, when);
      }

      @Override
      public void unscheduleDrawable(Drawable who, Runnable what) {
         unscheduleSelf(what);
      }
   };

   /**
    * composite must be non-null, as setCallback is called on it at once, and any callback it had
    * before is replaced by the relay.
    */
   public NonColorableDrawable(Drawable composite) {
      this.composite = composite;
      composite.setCallback(compositeCallback);
   }

   @TargetApi(21)
   @Override
   public void applyTheme(Resources.Theme t) {
      composite.applyTheme(t);
   }

   @TargetApi(21)
   @Override
   public boolean canApplyTheme() {
      return composite.canApplyTheme();
   }

   /**
    * Forwarded even though setting a filter is ignored, so this can still clear a filter the
    * wrapped drawable got before it was wrapped.
    */
   @Override
   public void clearColorFilter() {
      composite.clearColorFilter();
   }

   /**
    * Draws within the bounds that onBoundsChange handed on.
    */
   @Override
   public void draw(Canvas canvas) {
      composite.draw(canvas);
   }

   /**
    * Drawable.getAlpha exists only from API 19, hence the target.
    */
   @TargetApi(19)
   @Override
   public int getAlpha() {
      return composite.getAlpha();
   }

   @Override
   public Callback getCallback() {
      return super.getCallback();
   }

   @Override
   public int getChangingConfigurations() {
      return composite.getChangingConfigurations();
   }

   @TargetApi(21)
   @Override
   public ColorFilter getColorFilter() {
      return composite.getColorFilter();
   }

   @Override
   public ConstantState getConstantState() {
      return composite.getConstantState();
   }

   @Override
   public Drawable getCurrent() {
      return composite.getCurrent();
   }

   @TargetApi(21)
   @Override
   public Rect getDirtyBounds() {
      return composite.getDirtyBounds();
   }

   @Override
   public int getIntrinsicHeight() {
      return composite.getIntrinsicHeight();
   }

   @Override
   public int getIntrinsicWidth() {
      return composite.getIntrinsicWidth();
   }

   @Override
   public int getMinimumHeight() {
      return composite.getMinimumHeight();
   }

   @Override
   public int getMinimumWidth() {
      return composite.getMinimumWidth();
   }

   /**
    * Reports unknown opacity whatever the wrapped drawable would say.
    */
   @Override
   public int getOpacity() {
      return PixelFormat.UNKNOWN;
   }

   @TargetApi(21)
   @Override
   public void getOutline(Outline outline) {
      composite.getOutline(outline);
   }

   @Override
   public boolean getPadding(Rect padding) {
      return composite.getPadding(padding);
   }

   @Override
   public int[] getState() {
      return composite.getState();
   }

   @Override
   public Region getTransparentRegion() {
      return composite.getTransparentRegion();
   }

   @Override
   public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
         throws XmlPullParserException, IOException {
      composite.inflate(r, parser, attrs);
   }

   @TargetApi(21)
   @Override
   public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
         throws XmlPullParserException, IOException {
      composite.inflate(r, parser, attrs, theme);
   }

   @Override
   public void invalidateSelf() {
      super.invalidateSelf();
   }

   @TargetApi(19)
   @Override
   public boolean isAutoMirrored() {
      return composite.isAutoMirrored();
   }

   @Override
   public boolean isStateful() {
      return composite.isStateful();
   }

   @Override
   public void jumpToCurrentState() {
      composite.jumpToCurrentState();
   }

   /**
    * Mutates the wrapped drawable and returns this wrapper, so later calls on that result keep
    * the ignore rules here.
    */
   @Override
   public Drawable mutate() {
      composite.mutate();
      return this;
   }

   /**
    * Reached through setBounds, which keeps the wrapper's own bounds; the wrapped drawable gets
    * the same bounds.
    */
   @Override
   protected void onBoundsChange(Rect bounds) {
      composite.setBounds(bounds);
   }

   /**
    * setLevel on the wrapper stores the level and calls this; the wrapped drawable's answer
    * decides whether a redraw follows, and a failure counts as no change.
    */
   @Override
   protected boolean onLevelChange(int level) {
      try {
         return composite.setLevel(level);
      } catch (Exception e) {
         Log.e("mysms:Themes", "NonColorableDrawable.onLevelChange parent call failed", e);
         return false;
      }
   }

   /**
    * The protected state hook can't be called directly on another drawable, so it is found by
    * reflection. getMethod only finds public methods, so when the wrapped class keeps the hook
    * protected the call throws, is logged, and nothing is forwarded.
    */
   @Override
   protected boolean onStateChange(int[] state) {
      try {
         Method method = composite.getClass().getMethod("onStateChange", int[].class);
         method.setAccessible(true);
         return (Boolean) method.invoke(composite, state);
      } catch (Exception e) {
         Log.e("mysms:Themes", "NonColorableDrawable.onStateChange parent call failed", e);
         return false;
      }
   }

   @Override
   public void scheduleSelf(Runnable what, long when) {
      super.scheduleSelf(what, when);
   }

   @Override
   public void setAlpha(int alpha) {
      composite.setAlpha(alpha);
   }

   @TargetApi(19)
   @Override
   public void setAutoMirrored(boolean mirrored) {
      composite.setAutoMirrored(mirrored);
   }

   @Override
   public void setChangingConfigurations(int configs) {
      composite.setChangingConfigurations(configs);
   }

   /**
    * Dropped, so the wrapped drawable keeps its own colors whatever filter a caller applies.
    */
   @Override
   public void setColorFilter(ColorFilter cf) {
      // ignore
   }

   @Override
   public void setColorFilter(int color, PorterDuff.Mode mode) {
      // ignore
   }

   @Override
   public void setDither(boolean dither) {
      composite.setDither(dither);
   }

   @Override
   public void setFilterBitmap(boolean filter) {
      composite.setFilterBitmap(filter);
   }

   @TargetApi(21)
   @Override
   public void setHotspot(float x, float y) {
      composite.setHotspot(x, y);
   }

   @TargetApi(21)
   @Override
   public void setHotspotBounds(int left, int top, int right, int bottom) {
      composite.setHotspotBounds(left, top, right, bottom);
   }

   /**
    * Forwarded directly instead of through the base method, so the state lives only in the wrapped
    * drawable, which getState reads back, and onStateChange is not reached from here.
    */
   @Override
   public boolean setState(int[] stateSet) {
      return composite.setState(stateSet);
   }

   /**
    * Tint calls are dropped the same way as color filters, for a single color, a list or a mode.
    */
   @Override
   public void setTint(int tintColor) {
   }

   @Override
   public void setTintList(ColorStateList tint) {
   }

   @Override
   public void setTintMode(PorterDuff.Mode tintMode) {
   }

   /**
    * Only the wrapped drawable's visibility changes; the result says whether it changed.
    */
   @Override
   public boolean setVisible(boolean visible, boolean restart) {
      return composite.setVisible(visible, restart);
   }

   @Override
   public void unscheduleSelf(Runnable what) {
      super.unscheduleSelf(what);
   }
}
