/*
 * Checks that SwipeDismissListViewTouchListener dismisses a list row only when a horizontal swipe
 * goes past half the list's width. A three-row ListView is laid out in a real activity. Each swipe
 * sends down, move and up events at the middle of row 1, then idles long enough for any dismiss
 * animation. The callback records the positions it gets in `dismissed`.
 */
package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SwipeDismissListViewTouchListenerTest extends AppTestBase {

  /**
   * Stays null until onDismiss runs, which is how the short swipe is shown to dismiss nothing.
   */
  private int[] dismissed;

  private void swipe(SwipeDismissListViewTouchListener listener, ListView list, int row, float toX) {
    View child = list.getChildAt(row);
    int[] onScreen = new int[2];
    list.getLocationOnScreen(onScreen);
    // The middle of the row in screen coordinates: the list's top on screen plus the child's top
    // and half its height.
    float y = onScreen[1] + child.getTop() + child.getHeight() / 2f;
    long time = SystemClock.uptimeMillis();
    listener.onTouch(list, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
    listener.onTouch(list, MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_MOVE, toX, y, 0));
    listener.onTouch(list, MotionEvent.obtain(time, time + 800, MotionEvent.ACTION_UP, toX, y, 0));
    // Two seconds of idle time let the dismiss animation and the callback that follows it complete
    // before the assertions.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
  }

  // ConversationListView deletes the conversation of a row swiped away this way.
  @Test
  public void rowSwipedPastHalfTheWidthIsDismissedAndAShortSwipeIsNot() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ListView list = new ListView(activity);
    list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
    activity.setContentView(list);
    // Layout must have run so that getChildAt returns rows and getWidth is non-zero for the swipe
    // distances.
    ShadowLooper.idleMainLooper();
    SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(list.getContext(), list,
        new SwipeDismissListViewTouchListener.DismissCallbacks() {
          @Override
          public boolean canDismiss(int position) {
            // Every row may be dismissed, so only the swipe's distance decides the outcome.
            return true;
          }

          @Override
          public void onDismiss(ListView listView, int[] reverseSortedPositions) {
            dismissed = reverseSortedPositions;
          }
        });

    // The swipe runs from x=10 to a third of the width, under the half-width threshold, so nothing
    // is dismissed.
    swipe(listener, list, 1, list.getWidth() / 3f);
    assertNull(dismissed);

    // At 0.8 of the width the swipe passes half, and the callback gets an array holding only
    // position 1.
    swipe(listener, list, 1, list.getWidth() * 0.8f);
    assertArrayEquals(new int[] {1}, dismissed);
  }
}
