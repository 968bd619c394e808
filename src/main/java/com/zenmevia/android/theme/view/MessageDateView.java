/*
 * Shows a message date whose animations can be blocked. After refuseToAnimate, setAnimation and
 * startAnimation are ignored and getAnimation reports none. The block lasts until setText shows
 * new text. On inflation the view finds its date TextView and, when it has exactly three children,
 * colors the two outer ones from the date's text color.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.util.ThemeUtil;

public class MessageDateView extends LinearLayout
{
    private TextView dateView;
    private boolean refuseToAnimate = false;

    public MessageDateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Animation getAnimation()
    {
        if (refuseToAnimate)
        {
            // Clearing here also drops an animation attached before the refusal.
            this.clearAnimation();
            return null;
        }
        else
        {
            return super.getAnimation();
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        // setText relies on this lookup having found the date view.
        dateView = (TextView)findViewById(R.id.msg_date_view);
        
        // tint the divider lines on both sides of the date
        if (this.getChildCount() == 3)
        {
            // The divider color comes from the date text's default color, with 48 passed as the
            // alpha argument.
            int bgcolor = ThemeUtil.getAlphaColor(dateView.getTextColors().getDefaultColor(), 48);
            getChildAt(0).setBackgroundColor(bgcolor);
            getChildAt(2).setBackgroundColor(bgcolor);
        }
    }

    public void refuseToAnimate()
    {
        this.refuseToAnimate = true;
    }

    @Override
    public void setAnimation(Animation anim)
    {
        if (!refuseToAnimate)
        {
            super.setAnimation(anim);
        }
    }

    public void setText(String text)
    {
        // Each new date lifts any refusal, so animations are blocked only until the next text is
        // set.
        refuseToAnimate = false;
        dateView.setText(text);
    }

    @Override
    public void startAnimation(Animation anim)
    {
        if (!refuseToAnimate)
        {
            super.startAnimation(anim);
        }
        else
        {
            // A refused animation is cancelled as well as not started.
            anim.cancel();
        }
    }
}
