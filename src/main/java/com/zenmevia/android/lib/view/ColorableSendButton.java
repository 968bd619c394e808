/*
 * Gives a Button a background whose default state is a recoloured copy of the send drawable, while
 * the pressed, selected and focused states show the drawable unchanged. To recolour, the code
 * samples one pixel as the button's base colour and takes the HSV difference between it and the
 * target colour. It then shifts every non-transparent pixel by that difference. The three colour
 * constants are read from resources when the class loads.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

/**
 * Changes the hue of a send background when setColor is called
 */

public class ColorableSendButton extends Button {
    public static final int FRIENDS_COLOR = App.getContext().getResources().getColor(R.color.send_button_friends_color);
    public static final int MYSMS_COLOR = App.getContext().getResources().getColor(R.color.send_button_mysms_color);
    public static final int SIM_COLOR = App.getContext().getResources().getColor(R.color.send_button_sim_color);

    public ColorableSendButton(Context context) {
	super(context);
    }

    public ColorableSendButton(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public ColorableSendButton(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    @SuppressWarnings("deprecation")
    public void setColor(int color) {
    	setBackgroundDrawable(createBackground(R.drawable.send, color));
    }

    private Drawable createBackground(int resourceIdentifier, int color) {
    	Drawable pressedDrawable = getResources().getDrawable(resourceIdentifier);
    	StateListDrawable sld = new StateListDrawable();
    	// StateListDrawable picks the first entry that matches, so the empty state set comes last
    	// as the fallback.
    	sld.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
    	sld.addState(new int[] { android.R.attr.state_selected }, pressedDrawable);
    	sld.addState(new int[] { android.R.attr.state_focused }, pressedDrawable);
    	sld.addState(new int[] {}, createColoredDrawable(resourceIdentifier, color));
    	return sld;
    }
    
    @SuppressWarnings("deprecation")
    private Drawable createColoredDrawable(int resourceIdentifier, int color) {
	// The bitmap is decoded again on every call, and the recoloured copy is written into a new
	// ARGB_8888 bitmap of the same size.
	Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), resourceIdentifier);

	Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
	
	float[] hsv = new float[3];
	
	// The pixel at one third of the width and height is taken as the button's own colour.
	int currentButtonColor = bm.getPixel(bm.getWidth() / 3, bm.getHeight() / 3);
	Color.colorToHSV(currentButtonColor, hsv);

	float hCenter = hsv[0];
	float sCenter = hsv[1];
	float vCenter = hsv[2];
	
	Color.colorToHSV(color, hsv);
	float hTarget = hsv[0];
	float sTarget = hsv[1];
	float vTarget = hsv[2];

	// For example, a sample hue of 200 and a target hue of 120 give an hDiff of 80. A pixel at hue
	// 210 then becomes 130, and saturation and value shift the same way.
	float hDiff = hCenter - hTarget;
	float sDiff = sCenter - sTarget;
	float vDiff = vCenter - vTarget;
	
	// Reading and writing pixel by pixel makes each setColor call cost one HSV round trip per
	// pixel.
	for (int x = 0; x < bm.getWidth(); x++) {
	    for (int y = 0; y < bm.getHeight(); y++) {
		int col = bm.getPixel(x, y);
		output.setPixel(x, y, updateColor(col, hDiff, sDiff, vDiff));
	    }
	}
	// This BitmapDrawable constructor takes no Resources and is deprecated, which is why the
	// method suppresses the warning.
	return new BitmapDrawable(output);
    }
    
    private int updateColor(int col, float hDiff, float sDiff, float vDiff) {
	int newColor = 0;
	float[] hsv = new float[3];

	int alpha = Color.alpha(col);
	// Fully transparent pixels come out as 0, which is transparent black. All other pixels keep
	// their original alpha.
	if (alpha > 0) {
	    Color.colorToHSV(col, hsv);
	    hsv[0] -= hDiff;
	    hsv[1] -= sDiff;
	    hsv[2] -= vDiff;
	    // Channels are clamped, not wrapped, so a hue of 30 shifted by 80 becomes 0 rather than
	    // 310.
	    hsv[0] = Math.max(0.0f, Math.min(360.0f, hsv[0]));
	    hsv[1] = Math.max(0.0f, Math.min(1.0f, hsv[1]));
	    hsv[2] = Math.max(0.0f, Math.min(1.0f, hsv[2]));
	    newColor = Color.HSVToColor(alpha, hsv);
	}

	return newColor;
    }
}
