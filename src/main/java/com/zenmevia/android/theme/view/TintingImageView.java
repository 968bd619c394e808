/*
 * Image view that, when inflated, wraps its background and image drawables with a tint color read
 * from a custom attribute, and tints images later set by resource id as well. The color is read in
 * a first pass, because the second pass over the same AttributeSet wraps each drawable with it.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.util.ThemeUtil;

public class TintingImageView extends AppCompatImageView
{
    /**
     * Tint used when the layout gives no tintColor resource reference.
     */
    private int tintColor = Color.BLUE;

    /**
     * The positions in this array are the indices 0, 1 and 2 read in the constructor, so
     * reordering it changes which attribute each hasValue check tests.
     */
    private static final int[] TINT_ATTRS = { 
        android.R.attr.background, 
        android.R.attr.src,
        androidx.appcompat.R.attr.srcCompat
    };

    public TintingImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TintingImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ColorTintable);

        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = typedArray.getIndex(i);
            // Only a resource reference sets the color; a literal color value gives no resource id
            // here, so the default stays.
            int resId = typedArray.getResourceId(attr, 0);
            if (resId != 0)
            {
                if (attr == R.styleable.ColorTintable_tintColor)
                {
                    this.tintColor = context.getResources().getColor(resId);
                }
            }
        }
        typedArray.recycle();

        typedArray = context.obtainStyledAttributes(attrs, TINT_ATTRS, defStyle, 0);
        final int len = typedArray.length();
        if (len > 0)
        {
            if (typedArray.hasValue(0))
            {
                setBackgroundDrawable(ThemeUtil.getTintDrawable(typedArray.getDrawable(0), this.tintColor));
            }
            if (typedArray.hasValue(1))
            {
                // src wins, and srcCompat is read only when src is absent.
                setImageDrawable(ThemeUtil.getTintDrawable(typedArray.getDrawable(1), this.tintColor));
            }
            else if (typedArray.hasValue(2))
            {
                // An exception while wrapping srcCompat is caught here, so inflation carries on.
                try
                {
                    setImageDrawable(ThemeUtil.getTintDrawable(typedArray.getDrawable(2), this.tintColor));
                }
                catch (Exception ex)
                {
                }
            }
        }
        typedArray.recycle();
    }

    public void setImageResource(int resId)
    {
        // 0 clears the image instead of looking up a resource.
        if (resId == 0)
        {
            setImageDrawable(null);
            return;
        }
        setImageDrawable(ThemeUtil.getTintDrawable(getContext().getResources().getDrawable(resId),
                this.tintColor));
    }
}
