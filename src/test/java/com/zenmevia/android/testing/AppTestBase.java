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
 * device starts them once per process, so both lists are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  /** Waits for the start-up work that the Application hands to its background thread. */
  @Before
  public void awaitStartup() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("ConversationListInitialize")) {
        thread.join(10000);
      }
    }
  }

  @After
  public void dropFirebase() {
    FirebaseApp.clearInstancesForTest();
    com.zenmevia.android.lib.App.getApiAuthHandlers().clear();
  }
}
