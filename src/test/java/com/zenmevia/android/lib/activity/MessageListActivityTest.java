/*
 * Builds the message list intent for a conversation with thread id 42, which has no messages
 * stored. It checks that the screen closes itself during setup.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.messaging.Conversation;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageListActivityTest extends AppTestBase {

  @Test
  public void aThreadThatIsNotInTheMessageStoreClosesTheScreen() {
    Application app = RuntimeEnvironment.getApplication();
    Conversation deleted = new Conversation();
    deleted.setThreadId(42);
    // the extras the launcher hands on from App.getIntentMessageList
    MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class,
        App.getIntentMessageList(app, deleted, null).setClass(app, MessageListActivity.class)).setup().get();

    // The screen is already finishing right after setup, so the missing thread is detected while
    // the activity is created.
    assertTrue(thread.isFinishing());
  }
}
