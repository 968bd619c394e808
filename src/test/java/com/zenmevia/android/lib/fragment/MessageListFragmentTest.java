/*
 * Follows one incoming message from a second user through the server to this phone and back again.
 * The phone shows the message in the thread screen and marks it read. SyncService then reports the
 * read state to the user's other device. All state is shared through the test server, so the order
 * matters: send, push, read the tablet's unread copy, open the thread, wait for read, run
 * SyncService, then sync the tablet again.
 */
package com.zenmevia.android.lib.fragment;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.MessageListActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.net.sync.SyncService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageListFragmentTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void openingAThreadShowsItsMessagesMarksThemReadAndTellsTheUsersOtherDevices() throws Exception {
    long me = MessagingTestHelper.registeredPhone();
    // A second device on the same account, used to see what the server holds for this user.
    SyncTestHelper.OtherDevice myTablet = new SyncTestHelper.OtherDevice(me, false);
    long friend = ScreenHelper.newUser();
    new SyncTestHelper.OtherDevice(friend, false).call("/user/message/send",
        new JSONObject().put("recipient", me).put("message", "Lunch?"));
    // Pushes the server's pending messages to the phone. The tablet's sync then holds the same
    // message, still unread.
    MessagingTestHelper.pushMessagesOutOfSync();
    JSONObject onTablet = myTablet.sync("/user/message/sync").getJSONObject(0);
    assertFalse(onTablet.getBoolean("read"));

    // the thread, as a notification opens it through the launcher
    Conversation conversation = MessageManager.getConversationList(app, true, false, false, false).get(0);
    assertTrue(conversation.hasUnreadMessages());
    // SplashActivity is given the message-list intent and forwards it. At most one other started
    // activity is skipped before the MessageListActivity intent.
    Robolectric.buildActivity(SplashActivity.class, App.getIntentMessageList(app, conversation, null)).setup();
    Intent started = shadowOf(app).getNextStartedActivity();
    if (!started.getComponent().getClassName().equals(MessageListActivity.class.getName())) {
      started = shadowOf(app).getNextStartedActivity();
    }
    MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class, started).setup().get();
    // The fragment sits in the activity's content view.
    MessageListFragment fragment = (MessageListFragment) thread.getFragmentManager().findFragmentById(android.R.id.content);
    ListAdapter shown = fragment.getMessageListView().getAdapter();
    // The adapter fills after setup, so the test idles until a message item appears. messageIn
    // skips rows of other types.
    ScreenHelper.idleUntil(() -> messageIn(shown) != null);
    assertEquals("Lunch?", messageIn(shown).getBody());

    // Opening the thread marks its messages read on the phone. Only after that does running
    // SyncService have a read change to send.
    ScreenHelper.idleUntil(() -> MessageManager.getUnreadMessages(app, conversation.getThreadId()).isEmpty());
    MessagingTestHelper.runStartedServices(SyncService.class);
    JSONArray changes = myTablet.sync("/user/message/sync");
    // The read change is the last entry in the tablet's sync. A matching messageId with the first
    // sync shows it is about the same message.
    JSONObject read = changes.getJSONObject(changes.length() - 1);
    assertEquals(onTablet.getInt("messageId"), read.getInt("messageId"));
    assertTrue(read.getBoolean("read"));
  }

  /**
   * Returns the first adapter item that is an SmsMmsMessage, or null while none has loaded.
   */
  private static SmsMmsMessage messageIn(ListAdapter adapter) {
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof SmsMmsMessage) {
        return (SmsMmsMessage) adapter.getItem(i);
      }
    }
    return null;
  }
}
