/*
 * Exercises JSONEventHandler as the socket connection uses it, with send overridden to collect
 * acknowledgements. A frame carries the event, its data as a JSON string and an optional id. The
 * first test maps each event name inside the data to its effect: the sync actions, a CRM
 * notification marked viewed, a subscription offer, the push-error flag and the typing cache. The
 * second test fixes the acknowledgement rules and the cases that are dropped. startedServices is
 * read once per check, which also clears the list.
 */
package com.zenmevia.android.lib.net.socket;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.SubscriptionActivity;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.CrmMessagePreferences;
import com.zenmevia.android.lib.util.TypingCache;
import com.zenmevia.android.testing.PushHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class JSONEventHandlerTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * Each entry is the JSON text passed to send, in arrival order.
   */
  private final List<String> acks = new ArrayList<>();

  /** The handler as the socket connection has it, its acknowledgements kept here. */
  private final JSONEventHandler handler = new JSONEventHandler(app) {
    @Override
    public boolean send(JSONObject obj) {
      acks.add(obj.toString());
      // Returning true reports the send as done, so the handler sees every acknowledgement as
      // delivered.
      return true;
    }
  };

  /** A frame as the push channel sends it: the event's JSON as a string in "data". */
  private void receive(String event, long id, String data) throws Exception {
    JSONObject frame = new JSONObject().put("event", event).put("data", data);
    // An id of 0 leaves the field out, which is how frames without an id are built.
    if (id != 0) {
      frame.put("id", id);
    }
    // The handler runs on the calling thread, so its effects can be checked right after this
    // returns.
    handler.handleEvent(frame);
  }

  private Notification shown(int id) {
    for (android.service.notification.StatusBarNotification notification : notifications.getActiveNotifications()) {
      if (notification.getId() == id) {
        // the device shows only notifications of a channel the app created
        assertNotNull(notifications.getNotificationChannel(notification.getNotification().getChannelId()));
        return notification.getNotification();
      }
    }
    // null means no active notification has that id.
    return null;
  }

  @Test
  public void eachEventOfThePushChannelReachesItsResult() throws Exception {
    PushHelper.startedServices();

    receive("MessagesOutOfSyncEvent", 11, "{\"name\":\"MessagesOutOfSyncEvent\"}");
    assertEquals("com.zenmevia.android.lib.MESSAGE_SYNC", PushHelper.startedService(SyncService.class).getAction());
    receive("CallsOutOfSyncEvent", 12, "{\"name\":\"CallsOutOfSyncEvent\"}");
    assertEquals("com.zenmevia.android.lib.CALL_SYNC", PushHelper.startedService(SyncService.class).getAction());

    // a CRM message to show at once is a notification
    receive("CrmMessageEvent", 13, "{\"name\":\"CrmMessageEvent\",\"crmMessageId\":42,\"title\":\"News\","
        + "\"message\":\"Read this\",\"messageType\":0,\"buttonMask\":0,\"displayEvent\":0}");
    // A displayEvent of 0 shows the message at once, under notification id 7602.
    assertEquals("News", shown(7602).extras.getString(Notification.EXTRA_TITLE));
    // Showing it also marks the stored CRM message as viewed.
    assertTrue(CrmMessagePreferences.getMessage(app).isViewed());

    receive("LaunchSubscriptionEvent", 14, "{\"name\":\"LaunchSubscriptionEvent\",\"featureId\":5}");
    // The offer's content intent opens the subscription screen with the feature highlighted and
    // the push source logged.
    Intent subscription = shadowOf(shown(133).contentIntent).getSavedIntent();
    assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
    assertEquals(5, subscription.getIntExtra("highlight_feature_id", 0));
    assertEquals("push-schedule", subscription.getStringExtra("log_source"));
    assertTrue(subscription.getBooleanExtra("activate_feature", false));

    // The flag is cleared first, so the check below proves the event set it.
    App.getAccountPreferences().setC2dmIdOutdated(false);
    receive("DevicePushErrorEvent", 15, "{\"name\":\"DevicePushErrorEvent\"}");
    assertTrue(App.getAccountPreferences().isC2dmIdOutdated());

    // someone typing to this phone shows under their number, in a group under the group's address
    receive("TypingEvent", 0, "{\"name\":\"TypingEvent\",\"sender\":\"+436641000001\",\"recipient\":\"+436641000002\"}");
    // The typing-until time lies in the future, so the sender shows as typing now.
    assertTrue(TypingCache.getInstance().getMsisdnTypingUntil("+436641000001") > System.currentTimeMillis());
    String group = App.getContactManager().getAddressFromGroupId(77);
    // The recipient is a group's address, so the typing is recorded under the group.
    receive("TypingEvent", 0, "{\"name\":\"TypingEvent\",\"sender\":\"+436641000003\",\"recipient\":\"" + group + "\"}");
    assertTrue(TypingCache.getInstance().getMsisdnTypingUntil(group) > System.currentTimeMillis());
    // In a group the sender's own number gets no entry; 0 means none.
    assertEquals(0, TypingCache.getInstance().getMsisdnTypingUntil("+436641000003"));
  }

  @Test
  public void everyFrameIsAcknowledgedWithItsIdButOnlyNamedEventsAreHandled() throws Exception {
    PushHelper.startedServices();

    receive("MessagesOutOfSyncEvent", 21, "{\"name\":\"MessagesOutOfSyncEvent\"}");
    receive("MessagesOutOfSyncEvent", 0, "{\"name\":\"MessagesOutOfSyncEvent\"}");
    // Each acknowledgement echoes the frame's event and id (no id when the frame has none) and
    // never the data; acks is a List, so it prints as "[a, b]".
    assertEquals("[{\"event\":\"MessagesOutOfSyncEvent\",\"id\":21}, {\"event\":\"MessagesOutOfSyncEvent\"}]", acks.toString());
    // Both named frames are handled whether or not they carry an id.
    assertEquals(2, PushHelper.startedServices().size());

    // data without a name is acknowledged and dropped; data that is no JSON is not even acknowledged
    receive("MessagesOutOfSyncEvent", 22, "{}");
    receive("MessagesOutOfSyncEvent", 23, "not json");
    // Three acknowledgements: ids 21, none and 22; the frame whose data is not JSON sends none.
    assertEquals(3, acks.size());
    // An empty list here shows that the nameless frame was dropped.
    assertTrue(PushHelper.startedServices().isEmpty());

    // only the features the app sells are offered
    receive("LaunchSubscriptionEvent", 24, "{\"name\":\"LaunchSubscriptionEvent\",\"featureId\":2}");
    // Feature 2 gets no offer notification.
    assertNull(shown(133));
    // a CRM message for a later moment waits for it
    receive("CrmMessageEvent", 25, "{\"name\":\"CrmMessageEvent\",\"crmMessageId\":43,\"title\":\"Later\","
        + "\"message\":\"m\",\"messageType\":0,\"buttonMask\":0,\"displayEvent\":2}");
    // A displayEvent of 2 keeps the message stored and unshown, so it is not marked viewed either.
    assertNull(shown(7602));
    assertFalse(CrmMessagePreferences.getMessage(app).isViewed());
  }
}
