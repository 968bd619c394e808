/*
 * Checks that when another app is the default SMS app, this app watches the platform SMS store and
 * syncs what that app stores. It first finds the ListenerService intent sent at app start,
 * registers the device, runs one sync and starts the listener. It then adds a row to the fake
 * store and signals a change. The listener must start exactly one ListenerEventHandlerService, and
 * after another sync run the other device sees the message.
 */
package com.zenmevia.android.lib.messaging.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListenerServiceTest extends AppTestBase {

  @Test
  public void notTheDefaultAppItSyncsWhatAnotherAppStores() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // another app is the default SMS app: the app's start runs the store observer
    Intent listener = null;
    // Drains every started service, keeping the last ListenerService intent and dropping the rest.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (ListenerService.class.getName().equals(intent.getComponent().getClassName())) {
        listener = intent;
      }
    }
    assertNotNull(listener);
    // the platform's message store, which the default app fills
    SyncTestHelper.RowsProvider store = SyncTestHelper.provider("sms");
    long msisdn = SyncTestHelper.registeredDevice();
    SyncTestHelper.runStarted(SyncService.class);
    OtherDevice web = new OtherDevice(msisdn, false);
    // Built from the intent the app sent and started with flags 0 and start id 1.
    Robolectric.buildService(ListenerService.class, listener).create().startCommand(0, 1);

    // the default app stores a message it received
    long now = System.currentTimeMillis();
    // Column and value pairs for one unread received inbox message with id 31, status -1 and
    // locked set to 0.
    store.add(Telephony.Sms.CONTENT_URI, Telephony.Sms._ID, 31L, Telephony.Sms.THREAD_ID, 1L,
        Telephony.Sms.DATE, now, Telephony.Sms.READ, 0, Telephony.Sms.ADDRESS, "+436645550101", Telephony.Sms.TYPE, 1,
        Telephony.Sms.BODY, "Received by the other app", Telephony.Sms.STATUS, -1, "locked", 0,
        Telephony.Sms.DATE_SENT, now);
    // Only this row's URI is notified, and the observer must react to that alone.
    app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox/31"), null);
    // Advances the looper by a second, so work the observer posted with a delay of up to that long
    // also runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    // One change must give exactly one handler run.
    assertEquals(1, SyncTestHelper.runStarted(ListenerEventHandlerService.class).size());
    SyncTestHelper.runStarted(SyncService.class);
    // The other device pulls from the sync path, and exactly one message must reach it.
    JSONArray handed = web.sync("/user/message/sync");
    assertEquals(1, handed.length());
    assertEquals("Received by the other app", handed.getJSONObject(0).getString("message"));
  }
}
