/*
 * Tests that each socket event broadcast reaches the handler named by its category, one event
 * after another in a single test. receive builds the broadcast, and shown finds an active
 * notification by its id. Each step sends one event and checks its effect: a started SyncService
 * action, the friends cache, a notification's content intent, a renamed group, an account flag, or
 * the typing cache. The steps share the application's state, so every expectation is set up just
 * before the event that should change it.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.activity.SubscriptionActivity;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.TypingCache;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SocketEventReceiversTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /** An event as a broadcast on lib.SOCKET_EVENT_RECEIVED, its name as the category. */
  private static void receive(String event, String data) throws Exception {
    Intent intent = new Intent("com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED");
    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    intent.addCategory(event);
    intent.putExtra("event_data", data);
    // Unlike the call tests' version, every event here also carries event_id 5 and
    // event_acknowledged true.
    intent.putExtra("event_id", 5L);
    intent.putExtra("event_acknowledged", true);
    PushHelper.deliver(intent);
  }

  /**
   * Scans the notification manager's active notifications for the id and returns null when none
   * matches. idleUntil waits on that null, and a null makes a later contentIntent access throw.
   */
  private Notification shown(int id) {
    for (StatusBarNotification notification : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
      if (notification.getId() == id) {
        return notification.getNotification();
      }
    }
    return null;
  }

  @Test
  public void eachEventBroadcastReachesTheReceiverOfItsCategory() throws Exception {
    PushHelper.startedServices();
    receive("MessagesOutOfSyncEvent", "{}");
    // Each out-of-sync event starts SyncService with its own action: MESSAGE_SYNC for messages and
    // CALL_SYNC for calls.
    assertEquals("com.zenmevia.android.lib.MESSAGE_SYNC", PushHelper.startedService(SyncService.class).getAction());
    receive("CallsOutOfSyncEvent", "{}");
    assertEquals("com.zenmevia.android.lib.CALL_SYNC", PushHelper.startedService(SyncService.class).getAction());

    // The friend is checked as absent first, so the later true can only come from the
    // NewFriendEvent.
    assertFalse(FriendsCache.isFriendAvailable("+436645550101"));
    receive("NewFriendEvent", "{\"msisdn\":\"+436645550101\"}");
    // The new-friend notification can appear after the broadcast returns, so the test idles until
    // id 7611 is shown instead of checking at once.
    ScreenHelper.idleUntil(() -> shown(7611) != null);
    assertTrue(FriendsCache.isFriendAvailable("+436645550101"));
    Intent compose = shadowOf(shown(7611).contentIntent).getSavedIntent();
    assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
    // The notification opens ComposeMessageActivity for the friend as a tel: URI of the same
    // number.
    assertEquals("tel:+436645550101", compose.getDataString());

    // The group must already exist locally under id 4711 for the rename event to have a row to
    // change.
    GroupsUtil.insertGroup(app, 4711, "Climbing", 3);
    receive("GroupNameChangedEvent", "{\"groupId\":4711,\"groupName\":\"Bouldering\"}");
    assertEquals("Bouldering", GroupsUtil.getGroup(app, 4711).getName());

    receive("LaunchSubscriptionEvent", "{\"featureId\":0}");
    // featureId 0 yields notification 133, whose intent opens SubscriptionActivity with log_source
    // push-remotecall.
    Intent subscription = shadowOf(shown(133).contentIntent).getSavedIntent();
    assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
    assertEquals("push-remotecall", subscription.getStringExtra("log_source"));

    receive("CrmMessageEvent", "{\"crmMessageId\":7,\"title\":\"News\",\"message\":\"m\",\"messageType\":0,\"displayEvent\":0}");
    assertEquals("News", shown(7602).extras.getString(Notification.EXTRA_TITLE));

    // The flag is cleared first, so its true value afterwards comes from DevicePushErrorEvent.
    App.getAccountPreferences().setC2dmIdOutdated(false);
    receive("DevicePushErrorEvent", "{}");
    assertTrue(App.getAccountPreferences().isC2dmIdOutdated());

    receive("TypingEvent", "{\"sender\":\"+436645550102\",\"recipient\":\"+436645550103\"}");
    // The typing event stores a time for the sender that lies after now.
    assertTrue(TypingCache.getInstance().getMsisdnTypingUntil("+436645550102") > System.currentTimeMillis());
  }
}
