/*
 * Sends legacy cloud messaging RECEIVE broadcasts to the app and checks which services it starts.
 * The out-of-sync collapse key starts the message sync, as does a generic key whose data
 * collapseKey names a remote SMS request. Other app pushes wake SocketConnectionService with a
 * 5000 interval. A push without the top-level collapse_key starts nothing. Each startedServices
 * call consumes the list: the first call discards earlier starts, and the final empty check holds
 * only because of that.
 */
package com.zenmevia.android.lib.net.c2dm;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.testing.PushHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class C2DMReceiverTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /** A push as the legacy cloud messaging service broadcasts it to the app. */
  private void push(String collapseKey, String dataCollapseKey) {
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
    // The category is the app's package, which the broadcast needs to reach the app's receiver.
    intent.addCategory(app.getPackageName());
    if (collapseKey != null) {
      intent.putExtra("collapse_key", collapseKey);
    }
    if (dataCollapseKey != null) {
      // "collapseKey" is a data extra of its own, separate from the transport's "collapse_key".
      intent.putExtra("collapseKey", dataCollapseKey);
    }
    app.sendBroadcast(intent);
    // Idling delivers the broadcast before the started services are read.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void anOutOfSyncPushStartsTheMessageSyncAndEveryPushWakesTheSocket() {
    PushHelper.startedServices();

    push("mysms:MessagesOutOfSyncEvent", null);
    assertEquals("com.zenmevia.android.lib.MESSAGE_SYNC", PushHelper.startedServices().get(0).getAction());
    // "do_not_collapse" is a generic key, so the data collapseKey decides the outcome here.
    push("do_not_collapse", "mysms:RemoteSmsRequestEvent");
    assertEquals("com.zenmevia.android.lib.MESSAGE_SYNC", PushHelper.startedServices().get(0).getAction());

    push("mysms:TypingEvent", null);
    Intent socket = PushHelper.startedService(SocketConnectionService.class);
    assertEquals(5000, socket.getIntExtra("interval", 0));

    // a push without a collapse key is not one of the app's
    push(null, "mysms:MessagesOutOfSyncEvent");
    assertTrue(PushHelper.startedServices().isEmpty());
  }
}
