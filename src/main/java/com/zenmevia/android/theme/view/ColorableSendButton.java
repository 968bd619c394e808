/*
 * Draws a send button as a bitmap with an optional short info string in its bottom-right corner,
 * in place of the button's normal drawing. setColor stores a color filter on the shared paints and
 * sets the info text. onDraw hands the whole canvas to drawButtonInBounds. That method picks a
 * tinted or plain rendering from the filter and from the view's focus, press, selection and
 * enabled state. setScheduled swaps in the schedule icon on either path.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zenmevia.android.theme.LibApp;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;

public class ColorableSendButton extends AppCompatButton
{
    /**
     * These colors are read once, when the class is loaded, through LibApp's context, so that
     * context must be ready before this class is first used.
     */
    public static final int NONE_COLOR = LibApp.getContext().getResources().getColor(R.color.send_button_none_color);
    public static final int FRIENDS_COLOR = LibApp.getContext().getResources().getColor(R.color.friends_color);
    public static final int MYSMS_COLOR = LibApp.getContext().getResources().getColor(R.color.send_button_mysms_color);
    public static final int SIM_COLOR = LibApp.getContext().getResources().getColor(R.color.send_button_sim_color);
    public static final int SIM2_COLOR = LibApp.getContext().getResources().getColor(R.color.send_button_sim2_color);
    public static final int SIM_MMS_COLOR = LibApp.getContext().getResources().getColor(R.color.send_button_sim_mms_color);
    
    /**
     * When null, no info text is drawn; only setColor changes it.
     */
    private String info = null;
    private boolean isScheduled = false;
    
    private final Bitmap defaultSendBitmap;
    private final Bitmap whiteSendBitmap;
    private final Bitmap scheduledSendBitmap;
    
    /**
     * This paint starts with no color filter, so the button draws on the plain path until setColor
     * is first called.
     */
    private final Paint paint;
    private final int infoTextSpacingPixels;
    private final Paint defaultTextPaint;
    private final Paint colorTextPaint;

    public ColorableSendButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ColorableSendButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        this.defaultSendBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.send);
        this.whiteSendBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.send_white);
        this.scheduledSendBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.send_schedule);

        this.paint = new Paint();
        
        this.defaultTextPaint = new Paint();
        this.defaultTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.send_button_info_text));
        this.defaultTextPaint.setColor(NONE_COLOR);
        this.defaultTextPaint.setAntiAlias(true);
        
        this.colorTextPaint = new Paint();
        this.colorTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.send_button_info_text));
        this.colorTextPaint.setAntiAlias(true);

        this.infoTextSpacingPixels = context.getResources().getDimensionPixelSize(R.dimen.send_button_info_text_spacing);
    }

    /**
     * The bitmap is drawn unscaled at left, top. The text is right-aligned by subtracting its
     * measured width from right, and its baseline sits infoTextSpacingPixels above bottom. For
     * example, right 100, text width 30, bottom 80 and spacing 6 give x 70 and y 74.
     */
    protected void drawButtonInBounds(Canvas canvas, int left, int top, int right, int bottom)
    {
        // tinted drawing only when a color is set and the button is idle and enabled
        if (paint.getColorFilter() != null && !isFocused() && !isPressed() && !isSelected() && isEnabled())
        {
            canvas.drawBitmap(isScheduled ? scheduledSendBitmap : whiteSendBitmap, left, top, paint);
            
            if (info != null)
            {
                canvas.drawText(info, right - colorTextPaint.measureText(info), bottom - infoTextSpacingPixels, colorTextPaint);
            }
        }
        else
        {
            // A null paint draws the icon untinted.
            canvas.drawBitmap(isScheduled ? scheduledSendBitmap : defaultSendBitmap, left, top, null);
            
            if (info != null)
            {
                canvas.drawText(info, right - defaultTextPaint.measureText(info), bottom - infoTextSpacingPixels, defaultTextPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        drawButtonInBounds(canvas, 0, 0, canvas.getWidth(), canvas.getHeight());
    }
    
    public void setColor(int color)
    {
        setColor(color, null);
    }

    /**
     * A LightingColorFilter with multiplier 0 and add color replaces each pixel's RGB with color
     * and keeps its alpha. The white icon and the text therefore become solid silhouettes in that
     * color. Nothing here removes the filter once it is set. The info text is always replaced, so
     * the one-argument overload clears it to null.
     */
    public void setColor(int color, String info)
    {
        this.paint.setColorFilter(new LightingColorFilter(0, color));
        this.colorTextPaint.setColorFilter(new LightingColorFilter(0, color));
        this.info = info;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Redraws because the enabled state decides between the tinted and plain paths.
        invalidate();
    }
    
    public void setScheduled(boolean isScheduled)
    {
        this.isScheduled = isScheduled;
        requestLayout();
    }
}
