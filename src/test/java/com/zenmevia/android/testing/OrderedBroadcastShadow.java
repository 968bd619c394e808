/*
 * Replaces BroadcastReceiver's pending-result handling for tests. setPendingResult queues the
 * results of ordered, non-sticky broadcasts and passes every other result straight to the
 * receiver. Just before a delivery, onReceive hands over the oldest queued result when no result
 * was set directly. Both sides lock the queue because results can be set from other threads.
 */
package com.zenmevia.android.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device half of an ordered broadcast: a receiver handles each broadcast with that broadcast's
 * result. The host hands a receiver the result of an ordered broadcast when the broadcast is sent
 * and runs the receiver later, so two ordered broadcasts sent before the first is delivered (the
 * app's services send them from their own threads) left the receiver with the second one's result
 * twice; here the results of ordered broadcasts wait in turn until their delivery.
 */
@Implements(BroadcastReceiver.class)
public class OrderedBroadcastShadow extends ShadowBroadcastReceiver {

  @RealObject
  private BroadcastReceiver receiver;

  /**
   * Results of ordered broadcasts, oldest first; each delivery without a directly set result takes
   * one.
   */
  private final ArrayDeque<BroadcastReceiver.PendingResult> ordered = new ArrayDeque<>();

  /** A result the host set right before delivering (a plain or sticky broadcast). */
  private boolean resultSet;

  @Implementation
  protected void setPendingResult(BroadcastReceiver.PendingResult result) {
    synchronized (ordered) {
      // mOrderedHint marks an ordered broadcast and mInitialStickyHint a sticky one; only results
      // that are ordered and not sticky are queued instead of set.
      if (result != null && (boolean) ReflectionHelpers.getField(result, "mOrderedHint")
          && !(boolean) ReflectionHelpers.getField(result, "mInitialStickyHint")) {
        ordered.add(result);
        return;
      }
      resultSet = result != null;
    }
    // Every other result, null included, reaches the real setPendingResult through the reflector,
    // bypassing this shadow.
    reflector(ReceiverReflector.class, receiver).setPendingResult(result);
  }

  @Override
  public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
    synchronized (ordered) {
      // resultSet is cleared after every delivery, so a directly set result serves exactly one
      // onReceive and the next delivery falls back to the queue.
      if (!resultSet && !ordered.isEmpty()) {
        reflector(ReceiverReflector.class, receiver).setPendingResult(ordered.poll());
      }
      resultSet = false;
    }
    super.onReceive(context, intent, abort);
  }

  @ForType(BroadcastReceiver.class)
  interface ReceiverReflector {
    /**
     * Direct calls the real BroadcastReceiver method instead of this shadow's, which would queue
     * the result again.
     */
    @Direct
    void setPendingResult(BroadcastReceiver.PendingResult result);
  }
}
