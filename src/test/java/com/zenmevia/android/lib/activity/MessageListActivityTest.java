package com.zenmevia.android.lib.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.messaging.Conversation;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

  @After
  public void clearFirebase() {
    FirebaseApp.clearInstancesForTest();
  }

  @Test
  public void aThreadThatIsNotInTheMessageStoreClosesTheScreen() {
    Application app = RuntimeEnvironment.getApplication();
    Conversation deleted = new Conversation();
    deleted.setThreadId(42);
    // the extras the launcher hands on from App.getIntentMessageList
    MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class,
        App.getIntentMessageList(app, deleted, null).setClass(app, MessageListActivity.class)).setup().get();

    assertTrue(thread.isFinishing());
  }
}
