/*
 * Checks that a text written on another device of the same account is sent by the phone, and that
 * its sent state flows back to that device. The write helper posts a message through the other
 * device's sync endpoint and returns the server's id for it. pushMessagesOutOfSync then delivers
 * pending server messages to the phone, and the started MessageSendService hands the text to
 * SmsManager. Firing the sent intent with a success result leads to a SyncService start, after
 * which the other device's sync feed ends with the new status for that id.
 */
package com.zenmevia.android.lib.net.sync;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.messaging.MessageSendService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

public class SendOnBehalfOfWebTest extends AppTestBase {

  @Test
  public void aTextWrittenOnTheWebGoesOutFromThePhoneAndTheWebLearnsItWasSent() throws Exception {
    long me = MessagingTestHelper.registeredPhone();
    SyncTestHelper.OtherDevice web = new SyncTestHelper.OtherDevice(me, false);
    // written before the phone's first sync: that sync takes in the past, it repeats no sends
    write(web, "Written before");
    MessagingTestHelper.pushMessagesOutOfSync();
    // No send service may start here; this proves the first sync did not resend the earlier
    // message.
    assertEquals(0, MessagingTestHelper.runStartedServices(MessageSendService.class));

    int messageId = write(web, "Sent from the web");
    // the server tells the phone, which takes the message into its outbox and sends it
    MessagingTestHelper.pushMessagesOutOfSync();
    assertEquals(1, MessagingTestHelper.runStartedServices(MessageSendService.class));
    ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    assertEquals("+436991234567", sent.getDestinationAddress());
    assertEquals(List.of("Sent from the web"), sent.getParts());

    // Fires the first part's sent intent with a success code, as the system would once the radio
    // reports the send.
    sent.getSentIntents().get(0).send(Activity.RESULT_OK);
    // The sent report starts a service asynchronously, so the test waits until one is queued
    // before running the sync service.
    ScreenHelper.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    MessagingTestHelper.runStartedServices(SyncService.class);
    JSONArray changes = web.sync("/user/message/sync");
    // The last entry is taken because the feed may also hold earlier entries for the same message,
    // and only the newest carries the status after sending.
    JSONObject state = changes.getJSONObject(changes.length() - 1);
    assertEquals(messageId, state.getInt("messageId"));
    // queued (4) before, now sent with no delivery report asked for (0)
    assertEquals(0, state.getInt("status"));
  }

  /** A text the user writes on the web client; returns the server's id of it. */
  private static int write(SyncTestHelper.OtherDevice web, String text) throws Exception {
    // The entry is outgoing (incoming false) and already read; the server answers with one syncAck
    // per entry, so index 0 belongs to this one.
    JSONObject written = new JSONObject().put("operation", 1).put("address", "+436991234567").put("message", text)
        .put("incoming", false).put("read", true).put("origin", 0);
    return web.call("/user/message/sync", new JSONObject().put("deviceId", web.deviceId)
        .put("syncs", new JSONArray().put(written))).getJSONArray("syncAcks").getJSONObject(0).getInt("messageId");
  }
}
