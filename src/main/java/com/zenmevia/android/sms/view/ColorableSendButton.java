/*
 * Send button whose background gradient can be recoloured at runtime. createBackground builds a
 * state list from two layered drawables and keeps references to them. setColors rebuilds that
 * background, normalises the given colours and derives pressed shades. It then replaces layer 1 of
 * each layered drawable with a vertical gradient.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;

public class ColorableSendButton extends Button
{
  /**
   * Set only when the loaded drawable is a LayerDrawable; otherwise it stays null and setColors
   * leaves that state uncoloured.
   */
  private LayerDrawable normalLayer;
  private LayerDrawable pressedLayer;
  
  public ColorableSendButton(Context context)
  {
    super(context);
  }
  
  public ColorableSendButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public ColorableSendButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    // Builds the default background once the view is inflated from XML; a view made with another
    // constructor gets it first through setColors.
    createBackground();
  }
  
  private void createBackground()
  {
    Drawable normal = getResources().getDrawable(R.drawable.btn_send_normal);
    Drawable pressed = getResources().getDrawable(R.drawable.btn_send_selected);
    
    if(normal instanceof LayerDrawable)
    {
      normalLayer = (LayerDrawable)normal;
    }
    if(pressed instanceof LayerDrawable)
    {
      pressedLayer = (LayerDrawable)pressed;
    }
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_pressed}, pressed);
    states.addState(new int[]{android.R.attr.state_selected}, pressed);
    states.addState(new int[]{android.R.attr.state_focused}, pressed);
    // The empty state set matches any state, so it must be added last or it would shadow the
    // pressed, selected and focused entries.
    states.addState(new int[]{}, normal);
    
    setBackgroundDrawable(states);
  }
  
  public void setColors(int[] colors)
  {
    //fallback to original
    createBackground();
    
    //add missing alpha
    for(int i = 0; i < colors.length; i++)
    {
      // The caller's array is changed in place: a colour given without alpha, such as 0x336699,
      // becomes opaque 0xFF336699.
      if(android.graphics.Color.alpha(colors[i]) == 0)
      {
        colors[i] |= 0xff000000;
      }
    }
    
    //add darker color if only one color
    if(colors.length == 1)
    {
      int color = colors[0];
      // A single colour becomes a two-stop gradient from that colour to a copy with 0.25 less HSV
      // value.
      colors = new int[]{color, modifyColor(color, 0, -0.25f)};
    }
    
    //get lighter, less saturated colors for pressed state
    int pressedColors[] = new int[colors.length];
    for(int i = 0; i < colors.length; i++)
    {
      // Each pressed shade loses 0.2 saturation and gains 0.1 value, both clamped by modifyColor.
      pressedColors[i] = modifyColor(colors[i], -0.2f, 0.1f);
    }
    
    //apply colors
    setColors(normalLayer, 1, colors);
    setColors(pressedLayer, 1, pressedColors);
  }
  
  private int modifyColor(int color, float saturation, float brightness)
  {
    float[] hsv = new float[3];
    android.graphics.Color.RGBToHSV(android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color), hsv);
    // Both adjustments are clamped to 0..1, so a value of 0.95 raised by 0.1 ends at 1.0; hue and
    // alpha are kept.
    hsv[1] = Math.max(0.0f, Math.min(1.0f, hsv[1] + saturation));
    hsv[2] = Math.max(0.0f, Math.min(1.0f, hsv[2] + brightness));
    return android.graphics.Color.HSVToColor(android.graphics.Color.alpha(color), hsv); 
  }
  
  private void setColors(LayerDrawable layer, int index, int[] colors)
  {
    if(layer != null)
    {
      final float density = getResources().getDisplayMetrics().density;
      GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
      // Corner radius of 4 dp converted to pixels, for example 8 px at density 2.
      gradient.setCornerRadius(4 * density);
      
      try
      {
        // Replaces the drawable at layer index 1, looked up by its id; any exception here is
        // logged and the old layer stays.
        layer.setDrawableByLayerId(layer.getId(index), gradient);
      }
      catch (Exception e)
      {
        App.error("failed to set gradient", e);
      }
    }
  }
}
