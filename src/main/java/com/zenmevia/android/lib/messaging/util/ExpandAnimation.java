/*
 * Grows a MessageView's height from 0 toward desiredHeight by rewriting its layout params on each
 * frame, then switches it to WRAP_CONTENT on the final frame. A static weak reference to one
 * ListView, shared by every instance and set through setGlobalListView, is scrolled on each
 * intermediate frame to reposition its last item.
 */
package com.zenmevia.android.lib.messaging.util;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.zenmevia.android.lib.view.MessageView;

import java.lang.ref.WeakReference;

public class ExpandAnimation extends Animation
{
    private MessageView animatedView;
    private ViewGroup.LayoutParams animatedViewLayoutParams;
    private int desiredHeight;
    
    /**
     * Null until setGlobalListView is called; the weak reference lets the list be collected while
     * this static field still points to it.
     */
    private static WeakReference listView;
    
    public ExpandAnimation(MessageView view, int desiredHeight)
    {
        this.animatedView = view;
        // The same params object is changed in place and reapplied on every frame.
        this.animatedViewLayoutParams = view.getLayoutParams();
        this.desiredHeight = desiredHeight;
    }
    
    public static void setGlobalListView(ListView view)
    {
        listView = new WeakReference(view);
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        super.applyTransformation(interpolatedTime, transformation);
        
        // On the final frame WRAP_CONTENT lets the view take its natural height instead of
        // desiredHeight.
        if (interpolatedTime == 1f)
        {
            animatedViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            animatedView.setLayoutParams(animatedViewLayoutParams);
        }
        else
        {
            // Truncated linear height, for example desiredHeight 200 at interpolatedTime 0.25
            // gives 50 pixels.
            int height = (int) (desiredHeight * interpolatedTime);
            
            animatedViewLayoutParams.height = height;
            animatedView.setLayoutParams(animatedViewLayoutParams);
            
            // keep the last list item in view while the message expands
            if (listView != null && listView.get() != null)
            {
                ((ListView) listView.get()).setSelectionFromTop(((ListView) listView.get()).getAdapter().getCount() - 1,
                   ((ListView) listView.get()).getMaxScrollAmount() + height);
            }
        }
    }
}
