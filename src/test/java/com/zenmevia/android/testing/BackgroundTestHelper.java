/*
 * Lets tests of background work find a particular service start among all those the app has asked
 * for so far.
 */
package com.zenmevia.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/** What the tests of the background services, receivers and jobs share. */
public final class BackgroundTestHelper {

  private BackgroundTestHelper() {
  }

  /**
   * The next start of the service among those the app asked for (the app's own start has started
   * others before, such as the message listener); null if none.
   */
  public static Intent nextStartedService(Class<?> service) {
    Intent intent;
    // Each getNextStartedService call removes an intent from the queue. Starts of other services
    // passed over here are therefore gone for later calls. For example, a queue holding a listener
    // start and then a sync start yields the sync start and leaves the queue empty.
    do {
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
    return intent;
  }
}
