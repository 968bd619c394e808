/*
 * Checks that picking the SIM for a contact who has the app sends the message by SMS. It also
 * checks that the choice is kept for that contact both locally and in the account on the server. A
 * second, simulated device of the same user reads the routing back from the server, polling until
 * the save has arrived.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.RoutingUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RoutingButtonListenerTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void theSimPickedForAFriendCarriesTheMessageAndIsKeptForTheContactHereAndOnTheServer() throws Exception {
    long me = MessagingTestHelper.registeredPhone();
    long friend = ScreenHelper.newUser();
    // The friend is marked available in the cache, so the compose screen first shows the app's own
    // carrier.
    FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(friend), true, false);
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+" + friend));
    intent.putExtra("sms_body", "By SIM please");
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    // The carrier info must show before the carrier list is opened.
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_a2a);

    // a long press on the send button lists the carriers; the user picks the SIM
    MessagingTestHelper.pickCarrier(compose, SmsConnectorOrderData::isMobileCarrier);
    // Once the entry passing isMobileCarrier is picked, the screen must switch to the SMS carrier
    // info before sending.
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_sms);
    compose.findViewById(R.id.send).performClick();
    MessagingTestHelper.runStartedServices(MessageSendService.class);
    // The SIM send goes to the friend's number with its leading plus.
    assertEquals("+" + friend, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

    // the contact keeps the SIM, here and in the account on the server
    assertEquals(0, RoutingUtil.getStoredCarrier(app, "+" + friend));
    // The contact's stored carrier is 0 locally, and a second device of the same account is set up
    // to read the server's value.
    SyncTestHelper.OtherDevice myTablet = new SyncTestHelper.OtherDevice(me, false);
    JSONObject get = new JSONObject().put("msisdn", friend).put("preferSaved", true);
    // The save reaches the server in the background, so the call is repeated until it reports
    // saved. Checked exceptions are rethrown as assertion errors because the condition cannot
    // throw them.
    ScreenHelper.idleUntil(() -> {
      try {
        return myTablet.call("/user/smsrouting/get", get).getBoolean("saved");
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    assertEquals(0, myTablet.call("/user/smsrouting/get", get).getInt("smsRouting"));
  }
}
