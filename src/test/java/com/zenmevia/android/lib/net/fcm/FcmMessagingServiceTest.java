/*
 * Drives FcmMessagingService directly with RemoteMessage objects built from a bundle. The
 * out-of-sync collapse key starts MESSAGE_SYNC with a foregroundDelay of 9000 and wakes no socket.
 * A data collapseKey takes the place of the top-level key in both directions: it turns a generic
 * key into a sync, and it turns an out-of-sync key into a socket wake of type 1 with interval
 * 5000. A push with no keys at all also wakes the socket. A new token is stored on the account
 * preferences and then uploaded.
 */
package com.zenmevia.android.lib.net.fcm;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FcmMessagingServiceTest extends AppTestBase {

  /** A push as FCM hands it over: the sender, the collapse key and the data keys in one bundle. */
  private static RemoteMessage push(String collapseKey, String dataCollapseKey) {
    Bundle extras = new Bundle();
    extras.putString("from", "1234567890");
    // A null collapse key is still stored, so the message carries the key with a null value rather
    // than missing it.
    extras.putString("collapse_key", collapseKey);
    if (dataCollapseKey != null) {
      extras.putString("collapseKey", dataCollapseKey);
    }
    // RemoteMessage reads the sender and the data keys from this one bundle.
    return new RemoteMessage(extras);
  }

  @Test
  public void anOutOfSyncPushStartsTheMessageSyncAndAnyOtherWakesTheSocket() {
    FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
    PushHelper.startedServices();

    service.onMessageReceived(push("mysms:MessagesOutOfSyncEvent", null));
    Intent sync = PushHelper.startedService(SyncService.class);
    assertEquals("com.zenmevia.android.lib.MESSAGE_SYNC", sync.getAction());
    assertEquals(9000, sync.getLongExtra("foregroundDelay", 0));
    // null here means no socket start was recorded for this push.
    assertNull(PushHelper.startedService(SocketConnectionService.class));

    // the data's collapseKey stands for the push's own key
    service.onMessageReceived(push("do_not_collapse", "mysms:RemoteSmsRequestEvent"));
    assertEquals("com.zenmevia.android.lib.MESSAGE_SYNC", PushHelper.startedService(SyncService.class).getAction());
    // The top-level key alone would start a sync; the data key names a CRM event, and the socket
    // wake shows that it wins.
    service.onMessageReceived(push("mysms:MessagesOutOfSyncEvent", "mysms:CrmMessageEvent"));
    Intent socket = PushHelper.startedService(SocketConnectionService.class);
    assertEquals(1, socket.getIntExtra("type", 0));
    assertEquals(5000, socket.getIntExtra("interval", 0));

    // A push with no keys still counts as an app push and wakes the socket.
    service.onMessageReceived(push(null, null));
    assertEquals(1, PushHelper.startedService(SocketConnectionService.class).getIntExtra("type", 0));
  }

  @Test
  public void aNewTokenIsStoredAndReachesTheServer() throws Exception {
    SyncTestHelper.registeredDevice();
    // as firebase-messaging hands on a new registration token
    Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("fcm-token-3");
    // The token is stored synchronously; only the upload to the server is awaited.
    assertEquals("fcm-token-3", App.getAccountPreferences().getC2dmId());
    SyncTestHelper.await(() -> App.getAccountPreferences().isPushC2dmIdSuccessful());
  }
}
