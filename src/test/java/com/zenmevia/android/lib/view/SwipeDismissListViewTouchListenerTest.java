/*
 * Drives the listener with made-up touch events on a ListView laid out in a Robolectric activity,
 * then idles the main looper long enough for the slide and collapse animations to end before
 * checking what was reported or what is left in the adapter. Each swipe is one down, one move and
 * one up at the same height, so only the sideways distance varies.
 */
package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SwipeDismissListViewTouchListenerTest extends AppTestBase {

  /**
   * Last positions passed to onDismiss; stays null until a dismiss is reported.
   */
  private int[] dismissed;

  private void swipe(SwipeDismissListViewTouchListener listener, ListView list, int row, float toX) {
    View child = list.getChildAt(row);
    int[] onScreen = new int[2];
    list.getLocationOnScreen(onScreen);
    // Screen coordinates at the vertical middle of the row, as findChild expects raw coordinates.
    float y = onScreen[1] + child.getTop() + child.getHeight() / 2f;
    long time = SystemClock.uptimeMillis();
    // The down is at x 10 so the move's distance is toX minus 10.
    listener.onTouch(list, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
    listener.onTouch(list, MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_MOVE, toX, y, 0));
    listener.onTouch(list, MotionEvent.obtain(time, time + 800, MotionEvent.ACTION_UP, toX, y, 0));
  }

  /** Every row may go; the positions reported go to onDismiss. */
  private static SwipeDismissListViewTouchListener listener(ListView list, Consumer<int[]> onDismiss) {
    return new SwipeDismissListViewTouchListener(list.getContext(), list, new SwipeDismissListViewTouchListener.DismissCallbacks() {
      @Override
      public boolean canDismiss(int position) {
        return true;
      }

      @Override
      public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        onDismiss.accept(reverseSortedPositions);
      }
    });
  }

  // ConversationListView deletes the conversation of a row swiped away this way.
  @Test
  public void rowSwipedPastHalfTheWidthIsDismissedAndAShortSwipeIsNot() {
    // setup creates and resumes the activity; the idle after setContentView lays the list out, so
    // its rows exist and its width is known.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ListView list = new ListView(activity);
    list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
    activity.setContentView(list);
    ShadowLooper.idleMainLooper();
    SwipeDismissListViewTouchListener listener = listener(list, positions -> dismissed = positions);

    // A third of the width passes the slop, so the row is dragged, but stays under half the width
    // and slides back.
    swipe(listener, list, 1, list.getWidth() / 3f);
    // Two seconds covers the slide and the collapse, each using the short animation time.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertNull(dismissed);

    // Four fifths of the width is past half, so distance alone dismisses the row.
    swipe(listener, list, 1, list.getWidth() * 0.8f);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertArrayEquals(new int[] {1}, dismissed);
  }

  // As the callers do, each reported position is removed from the list.
  @Test
  public void aRowSwipedOutWhileAnotherIsStillGoingRemovesItsOwnItem() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ListView list = new ListView(activity);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
        new ArrayList<String>(Arrays.asList("a", "b", "c", "d")));
    list.setAdapter(adapter);
    activity.setContentView(list);
    ShadowLooper.idleMainLooper();
    // Removes by position in the order given, which relies on the highest coming first.
    SwipeDismissListViewTouchListener listener = listener(list, positions -> {
      for (int position : positions) {
        adapter.remove(adapter.getItem(position));
      }
    });

    swipe(listener, list, 1, list.getWidth() * 0.8f);
    // The second swipe comes before any idling, so both collapses overlap and one onDismiss gets
    // positions 2 then 1.
    swipe(listener, list, 2, list.getWidth() * 0.8f);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

    // Removing "c" at 2 and then "b" at 1 leaves "a" and "d"; removing 1 first would have shifted
    // "c" and removed "d".
    assertEquals(2, adapter.getCount());
    assertEquals("a", adapter.getItem(0));
    assertEquals("d", adapter.getItem(1));
  }
}
