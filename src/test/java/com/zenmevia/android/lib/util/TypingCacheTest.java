/*
 * Checks that typing in a thread with another app user sends a typing event to that user's
 * devices, and that typing again shortly after sends nothing more. The test signs in, creates this
 * device, and connects a socket client for the friend that collects what it hears. It stores
 * content provider answers so that the thread and its address resolve to the friend. With the
 * message screen open and the socket service connected, edits to the editor produce the events.
 */
package com.zenmevia.android.lib.util;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageJobsHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.MessageListActivity;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.net.api.UserDeviceEndpoint;
import com.zenmevia.android.lib.net.socket.SocketConnection;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class TypingCacheTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Held in fields so close can shut the socket service and the friend's client after each test,
   * even one that failed midway.
   */
  private ServiceController<SocketConnectionService> channel;

  private WebSocketClient friendsPhone;

  @After
  public void close() throws Exception {
    if (channel != null) {
      channel.destroy();
    }
    if (friendsPhone != null) {
      friendsPhone.closeBlocking();
    }
  }

  @Test
  public void typingToAFriendTellsTheFriendsDevicesAtMostOnceEveryThirtySeconds() throws Exception {
    long me = MessageJobsHelper.signInDefaultSmsApp();
    App.getAccountPreferences().setDeviceId(UserDeviceEndpoint.createDevice(null, false, -1).getDeviceId());
    long friend = ScreenHelper.newUser();
    // Copy-on-write because the friend's client adds to the list from its own thread while the
    // test reads it.
    List<JSONObject> heard = new CopyOnWriteArrayList<>();
    friendsPhone = MessageJobsHelper.listen(friend, heard);
    // as the routing answer for a user of the app leaves it
    FriendsCache.setFriendAvailable("+" + friend, true);
    // the thread with the friend
    MessageJobsHelper.storeAnswers("content://mms-sms/conversations", null, MessageJobsHelper.row("_id", 7L,
        "date", System.currentTimeMillis(), "read", 1, "message_count", 1, "snippet", "Hi", "snippet_cs", 0,
        "recipient_ids", "1"));
    // The thread row's recipient_ids value points at this canonical-address row with _id 1, which
    // ties the thread to the friend's number.
    MessageJobsHelper.storeAnswers("content://mms-sms/canonical-address", null, MessageJobsHelper.row("_id", 1L,
        "address", "+" + friend));
    Conversation thread = new Conversation();
    // Thread id 7 matches the _id of the stored conversation row.
    thread.setThreadId(7);
    MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class,
        App.getIntentMessageList(app, thread, null).setClass(app, MessageListActivity.class)).setup().get();
    // the push channel open
    channel = Robolectric.buildService(SocketConnectionService.class,
        new Intent(app, SocketConnectionService.class).putExtra("type", 1)).create().startCommand(0, 1);
    // The typing below starts only once the channel is connected, so the event has an open socket
    // to go out on.
    ScreenHelper.idleUntil(() -> SocketConnectionService.getStatus() == SocketConnection.ConnectionStatus.CONNECTED);

    EditText editor = screen.findViewById(R.id.editor);
    editor.setText("H");
    ScreenHelper.idleUntil(() -> !heard.isEmpty());
    assertEquals("TypingEvent", heard.get(0).getString("name"));
    // The sender is this user's own number, built from the id returned at sign-in.
    assertEquals("+" + me, heard.get(0).getString("sender"));

    editor.append("ello");
    // A fixed pause lets any second event reach the friend's client before the count is checked.
    Thread.sleep(500);
    assertEquals(1, heard.size());
  }
}
