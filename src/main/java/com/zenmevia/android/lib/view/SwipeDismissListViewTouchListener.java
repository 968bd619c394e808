/*
 * Tracks one touch gesture at a time over the rows of a ListView: a down on a dismissable row
 * starts a velocity tracker, moves that turn mostly sideways become a swipe that drags and fades
 * the row, and the up either sends the row off the edge or slides it back. Each row sent off then
 * collapses its height; a counter holds the report until every collapse running at once has ended,
 * so onDismiss gets all positions in one call. The down fields are cleared by reset after each up
 * or cancel. The scroll listener from makeScrollListener shares the paused flag.
 */
package com.zenmevia.android.lib.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenmevia.android.lib.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user dismiss a row of a list by swiping it sideways: the row follows the finger and
 * fades, and once it is swiped far or fast enough it slides out, its height collapses and the
 * callbacks are told its position. Swiping pauses while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked only on the down event; onDismiss is called once per batch of rows whose
     * collapses overlapped.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * The positions come highest first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;

    private final DismissCallbacks callbacks;

    /**
     * Horizontal distance in pixels a drag must pass before it counts as a swipe.
     */
    private final int slop;

    /**
     * Pixels per second, matching the units computeCurrentVelocity(1000) gives.
     */
    private final int minFlingVelocity;

    private final int maxFlingVelocity;

    /**
     * Milliseconds used for the slide out, the slide back and the collapse alike.
     */
    private final long animationTime;

    private boolean swipeEnabled = true;

    /**
     * True only while the list is being scrolled by touch; blocks new downs and stops moves from
     * dragging a row.
     */
    private boolean paused = false;

    /**
     * Raw screen coordinates of the down, compared with the raw coordinates of later events.
     */
    private float downX;

    private float downY;

    private boolean swiping;

    /**
     * Null when the down missed every row or hit a row that may not be dismissed.
     */
    private View downView;

    private int downPosition = ListView.INVALID_POSITION;

    /**
     * Non-null only for a gesture that began on a dismissable row; move, up and cancel do nothing
     * without it.
     */
    private VelocityTracker velocityTracker;

    /**
     * Rows swiped out whose collapse has not ended; they are reported together once the last one
     * ends, so no removal shifts the positions of the others.
     */
    private int dismissAnimationCount = 0;

    /**
     * Positions whose collapse has ended, waiting for the last one of the batch.
     */
    private final ArrayList<Integer> pendingPositions = new ArrayList<Integer>();

    /**
     * Undo steps for collapsed views, run only after onDismiss so the views stay collapsed until
     * the adapter has changed.
     */
    private final List<Runnable> pendingRestores = new ArrayList<Runnable>();

    public SwipeDismissListViewTouchListener(Context context, ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.slop = configuration.getScaledTouchSlop();
        // a fling dismisses only when it is clearly faster than a slow drag
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * When false, onTouch ignores every event and returns false.
     */
    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    /**
     * The scroll listener the list must use, so a scroll does not turn into a swipe.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Idle and fling states unpause, so only a finger scrolling the list stops
                // swiping.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false lets the list handle the event as it would without this listener.
        if (!swipeEnabled) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                // Raw coordinates are used because findChild converts them into the list's own
                // frame itself.
                downView = findChild((int) event.getRawX(), (int) event.getRawY());
                if (downView != null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    // The tracker is obtained only here, so it marks the gesture as one this
                    // listener follows.
                    if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    }
                    else {
                        downView = null;
                    }
                }
                // False, so the list still sees the press and can scroll or click if no swipe
                // follows.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Needs the sideways distance past slop and the vertical distance under half of
                // it: with deltaX 30 the swipe starts only while abs(deltaY) is below 15.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Keeps the list from taking over the gesture as a scroll once the row is
                    // being dragged.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // let the list cancel the press of the row
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // The pointer index bits are kept so the cancel refers to the same pointer as
                    // the move it was copied from.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Fades twice as fast as the drag: on a 400 pixel wide list a drag of 100
                    // gives alpha 0.5 and a drag of 200 or more gives 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / listView.getWidth())));
                    // Consuming the move keeps the list from also acting on it.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, the same units as the fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();

                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance alone dismisses once past half the width: on a 400 pixel list, a drag
                // of 201 goes, 200 does not.
                if (Math.abs(deltaX) > listView.getWidth() / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                }
                else if (swiping && minFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= maxFlingVelocity
                        && Math.abs(velocityY) < Math.abs(velocityX) && (velocityX < 0) == (deltaX < 0)) {
                    // Reached by a short swipe whose sideways speed lies within the fling limits,
                    // beats the vertical speed and points the same way as the drag; the direction
                    // then follows the speed.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }

                if (dismiss) {
                    // Counted before the slide starts so a collapse ending meanwhile knows this
                    // row is still to come.
                    dismissAnimationCount++;
                    // Copied because reset below clears downView and downPosition long before the
                    // slide ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    dismissView.animate().translationX(dismissRight ? listView.getWidth() : -listView.getWidth()).alpha(0)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    collapse(dismissView, dismissPosition);
                                }
                            });
                }
                else if (swiping) {
                    // The view's animator keeps its listener between animations, so clearing it
                    // stops a slide back from starting a collapse.
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                // Runs after every up that was tracked, dismiss or not, ready for the next down.
                reset();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }
        }
        return false;
    }

    /**
     * downX and downY are left as they are since the next tracked down sets them again.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Turns raw screen coordinates into list coordinates and returns the first child whose hit
     * rect holds them, or null over padding, dividers or empty space.
     */
    private View findChild(int rawX, int rawY) {
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        listView.getLocationOnScreen(listViewCoords);
        int x = rawX - listViewCoords[0];
        int y = rawY - listViewCoords[1];
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Shrinks the swiped-out row to nothing; once no other row is still going, reports them all and
     * gives the row views back their place, look and height for reuse.
     */
    private void collapse(final View view, final int position) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Both heights are read before the animator changes the layout params, so the restore can
        // put back the declared height.
        final int originalHeight = view.getHeight();
        final int layoutHeight = layoutParams.height;

        // Height falls from the row's measured height to 1 pixel over the same animation time.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the new height and sets the params again so the list lays the
                // row out anew.
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pendingPositions.add(position);
                // The view is not restored yet; it stays collapsed until onDismiss has changed the
                // list.
                pendingRestores.add(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(1f);
                        view.setTranslationX(0);
                        layoutParams.height = layoutHeight;
                        view.setLayoutParams(layoutParams);
                    }
                });
                // With two rows swiped out close together the count is 2: the first collapse to
                // end brings it to 1 and returns, the second brings it to 0 and reports both.
                if (--dismissAnimationCount > 0) {
                    return;
                }

                // Highest first, so a caller removing items one by one does not shift the later
                // ones: positions 1 and 2 come as 2 then 1.
                Collections.sort(pendingPositions, Collections.reverseOrder());
                callbacks.onDismiss(listView, ArrayUtil.convertIntegerArrayListToArray(pendingPositions));

                // Restored after the callback because the list may reuse these views for other
                // rows.
                for (Runnable restore : pendingRestores) {
                    restore.run();
                }
                // Cleared so the next batch starts empty.
                pendingPositions.clear();
                pendingRestores.clear();
            }
        });
        animator.start();
    }
}
