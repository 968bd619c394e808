/*
 * The @Before and @After hooks run around each test, since every test starts a new Application in
 * the same JVM. Before the test, an empty contacts provider is registered and the start-up threads
 * are joined. After it, the country and product list fetches are joined first, and only then are
 * the Firebase instances, the auth handlers, JobIntentService's map, the sync handler and the
 * conversation cache cleared.
 */
package com.zenmevia.android.testing;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that start the program's Application. Each test starts a new Application in
 * the same JVM and waits for its start-up work. The app registers its Firebase instance by name in
 * Firebase's static list, and its auth handlers (with their tokens) in a static list of its own; a
 * device starts them once per process, so both lists are cleared after each test, as is
 * JobIntentService's static map of job schedulers (each holds the Application it was made for),
 * the sync service's handler and the message manager's conversation list (a new process starts
 * without them). The threads that ask the server on their own (the start-up's subscription
 * refresh, the fetch of a newer country or product list a login announced) are awaited: late,
 * they would log in with the next credentials a test sets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  /** Waits for the threads that run code of the classes the prefix names. */
  private static void awaitThreadsOf(String classPrefix) throws InterruptedException {
    // A snapshot of the live threads: any thread started after this call is not awaited.
    for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        if (frame.getClassName().startsWith(classPrefix)) {
          // The join is capped at ten seconds and a thread still running is then left alone. The
          // break stops a thread with several matching frames from being joined more than once.
          thread.getKey().join(10000);
          break;
        }
      }
    }
  }

  /**
   * Gives the device the empty address book the host lacks, then waits for the start-up work
   * that the Application hands to its background thread, and the subscription refresh it starts.
   */
  @Before
  public void awaitStartup() throws InterruptedException {
    // a phone always has an address book; the app's contact lookups wait until it answers
    SyncTestHelper.provider(android.provider.ContactsContract.AUTHORITY);
    // The start-up worker is found by its exact thread name rather than by the classes it runs.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("ConversationListInitialize")) {
        thread.join(10000);
      }
    }
    awaitThreadsOf("com.zenmevia.android.lib.util.SubscriptionUtil");
  }

  @After
  public void dropFirebase() throws InterruptedException {
    // These threads are joined before the clears below, so none of their work runs against the
    // state the next test sets up.
    awaitThreadsOf("com.zenmevia.android.lib.i18n.Config");
    FirebaseApp.clearInstancesForTest();
    com.zenmevia.android.lib.App.getApiAuthHandlers().clear();
    ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
        androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
    // a sync service a test left running keeps its handler, which would take the next test's syncs
    org.robolectric.util.ReflectionHelpers.setStaticField(
        com.zenmevia.android.lib.net.sync.SyncService.class, "handler", null);
    com.zenmevia.android.lib.messaging.MessageManager.clearConversationListCache();
  }
}
