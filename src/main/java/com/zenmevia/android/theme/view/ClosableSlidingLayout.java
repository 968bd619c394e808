/*
 * Lets the first child of this FrameLayout be dragged down with ViewDragHelper, then settled
 * either closed or back in place. onInterceptTouchEvent records the child's resting top and height
 * on each down event and lets the helper decide whether to take over the gesture. onTouchEvent
 * feeds the later events to the helper, and computeScroll drives its settle animation frame by
 * frame. DragCallback limits movement to straight down, decides on release whether to close, and
 * reports the result through SlideListener once the motion stops.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Layout whose content can be dragged down. Let go below half its height (or flung down), the
 * content slides out and the listener hears onClosed; otherwise it slides back and the listener
 * hears onOpened. A drag only starts while the target grid is scrolled to its top.
 */
public class ClosableSlidingLayout extends FrameLayout
{
    public interface SlideListener
    {
        void onClosed();

        void onOpened();
    }

    private final ViewDragHelper dragHelper;
    private SlideListener slideListener;
    private GridView mTarget;
    private int contentTop;
    private int contentHeight;
    private boolean closing;

    public ClosableSlidingLayout(Context context)
    {
        this(context, null);
    }

    public ClosableSlidingLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // 0.8 is the helper's sensitivity; a value below 1 enlarges the touch slop, so a drag
        // needs a longer movement before it starts.
        dragHelper = ViewDragHelper.create(this, 0.8f, new DragCallback());
    }

    public void setSlideListener(SlideListener slideListener)
    {
        this.slideListener = slideListener;
    }

    public void setmTarget(GridView target)
    {
        this.mTarget = target;
    }

    private boolean canTargetScrollUp()
    {
        // -1 asks whether the grid can still scroll toward its start, that is, whether its top
        // rows are scrolled out of view.
        return mTarget != null && mTarget.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || getChildCount() == 0 || canTargetScrollUp())
        {
            // Cancelling drops any drag in progress, so the grid keeps the gesture while it can
            // still scroll up.
            dragHelper.cancel();
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            View content = getChildAt(0);
            // Stored on each down event, before any drag moves the child, so clamping and the
            // close target use its resting place.
            contentTop = content.getTop();
            contentHeight = content.getHeight();
        }
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || getChildCount() == 0)
        {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Consumes every event so the helper receives the rest of the gesture.
        return true;
    }

    @Override
    public void computeScroll()
    {
        if (dragHelper.continueSettling(true))
        {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback
    {
        @Override
        public boolean tryCaptureView(View child, int pointerId)
        {
            return child == getChildAt(0);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy)
        {
            // Only downwards from where the content rests.
            return Math.max(top, contentTop);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx)
        {
            // Returns the current left, so the horizontal position never changes.
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(View child)
        {
            // A nonzero range lets the helper treat the child as vertically draggable and scale
            // its settle duration.
            return contentHeight;
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel)
        {
            // Closes when flung down faster than the helper's minimum fling velocity, or when
            // released more than half the height down. With contentTop 100 and height 400, a
            // release at top 310 has moved 210 > 200 and closes; a release at 290 settles back.
            closing = yvel > dragHelper.getMinVelocity() || child.getTop() - contentTop > contentHeight / 2;
            // The close target is one full content height below the resting top; otherwise the
            // child returns to contentTop.
            dragHelper.settleCapturedViewAt(child.getLeft(), closing ? contentTop + contentHeight : contentTop);
            ViewCompat.postInvalidateOnAnimation(ClosableSlidingLayout.this);
        }

        @Override
        public void onViewDragStateChanged(int state)
        {
            // Reported once the content has come to rest.
            if (state == ViewDragHelper.STATE_IDLE && slideListener != null)
            {
                if (closing)
                {
                    // Reset here so that a later return to rest after an ordinary drag reports
                    // onOpened.
                    closing = false;
                    slideListener.onClosed();
                }
                else
                {
                    slideListener.onOpened();
                }
            }
        }
    }
}
