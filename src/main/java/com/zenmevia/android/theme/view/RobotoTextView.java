/*
 * Text view whose typeface comes from the fontFamily attribute through RobotoFontApplier, set once
 * construction ends and again whenever a new text style is applied.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.util.RobotoFontApplier;

public class RobotoTextView extends TextView {

   private String fontFamily;

   /**
    * Starts at a value no text style uses, so the first two-argument setTypeface call after
    * construction always reapplies the font.
    */
   private int previousTextStyle = -1000;

   public RobotoTextView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontThemeable);

      fontFamily = a.getString(R.styleable.FontThemeable_fontFamily);

      a.recycle();

      // Null means look up the typeface for fontFamily, which is itself null when the attribute is
      // absent.
      applyFont(null);
   }

   private void applyFont(Typeface typeface) {
      if (typeface == null) {
         setTypeface(RobotoFontApplier.retrieveTypeface(this, fontFamily));
      } else {
         setTypeface(typeface);
      }
   }

   @Override
   public void setTypeface(Typeface typeface, int style) {
      super.setTypeface(typeface, style);

      // A repeated style skips the font step; when the typeface given is null, the font for
      // fontFamily replaces the default one super just set.
      if (style != previousTextStyle) {
         applyFont(typeface);
         previousTextStyle = style;
      }
   }
}
