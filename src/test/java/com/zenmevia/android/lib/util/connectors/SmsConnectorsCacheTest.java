/*
 * Checks the carrier routing order kept by SmsConnectorsCache and how texts are sent through its
 * entries. The first test gives the phone two SIMs and lets the inbox add the second SIM to the
 * order and upload the pending order. It then sends a text with that SIM picked. The second test
 * installs connector apps and waits until both appear in the order. It then sends three texts
 * through the send helper: one by the cloud route, which is left waiting for a retry, and two by a
 * connector, whose reported result marks each text sent or schedules a retry.
 */
package com.zenmevia.android.lib.util.connectors;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ConnectorApp;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.dao.impl.DefaultMessageOutboxDao;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

public class SmsConnectorsCacheTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void theInboxPutsTheSecondSimIntoTheRoutingOrderWhichSendsTheOrderToTheServerAndCanPickIt() throws Exception {
    MessagingTestHelper.registeredPhone();
    // Subscriptions 1 and 2 sit in slots 0 and 1; subscription 2 is the second SIM the inbox
    // should add.
    SubscriptionInfo sim1 = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo();
    SubscriptionInfo sim2 = SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo();
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(sim1, sim2));
    // the order has not reached the server yet
    App.getAccountPreferences().setConnectorOrderSyncPending(true);

    Robolectric.buildActivity(ConversationListActivity.class, App.getIntentConversationList(app)).setup();

    // The new entry and the cleared flag are waited for separately, since one can be observed
    // before the other.
    ScreenHelper.idleUntil(() -> SmsConnectorsCache.getConnectorOrderList().stream()
        .anyMatch(SmsConnectorOrderData::isMobileCarrier2));
    ScreenHelper.idleUntil(() -> !App.getAccountPreferences().isConnectorOrderSyncPending());

    // the user picks the second SIM for a text, which goes out through that SIM's manager
    ShadowSmsManager.setDefaultSmsSubscriptionId(1);
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+436991234567"));
    intent.putExtra("sms_body", "By the second SIM");
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    MessagingTestHelper.pickCarrier(compose, SmsConnectorOrderData::isMobileCarrier2);
    compose.findViewById(R.id.send).performClick();
    MessagingTestHelper.runStartedServices(MessageSendService.class);
    assertEquals(List.of("By the second SIM"), shadowOf(SmsManager.getSmsManagerForSubscriptionId(2))
        .getLastSentMultipartTextMessageParams().getParts());
  }
  @Test
  public void installedConnectorAppsJoinTheRoutingOrderThenTextsGoByTheCloudAndByAConnectorsCommand() throws Exception {
    MessagingTestHelper.registeredPhone();
    // The first connector app serves the cloud route below; the second is the one whose commands
    // are inspected.
    new ConnectorApp("com.zenmevia.android.sms.connector", "mysms", (short) 0);
    ConnectorApp example = new ConnectorApp(EXAMPLE_CONNECTOR, "Example", (short) 2);
    Robolectric.buildActivity(ConversationListActivity.class, App.getIntentConversationList(app)).setup();
    ScreenHelper.idleUntil(() -> SmsConnectorsCache.getConnectorOrderList().stream().anyMatch(SmsConnectorOrderData::isMysms)
        && SmsConnectorsCache.getConnectorOrderList().stream().anyMatch(order -> EXAMPLE_CONNECTOR.equals(order.getPackageName())));

    // the cloud credit route: the server takes the text and asks for credit (the user bought
    // none), so the text waits for a retry
    SmsMmsMessage cloud = send("+436991234561", "By the cloud", SmsConnectorOrderData::isMysms);
    // The outbox entry for this message keeps error code 301.
    assertEquals(301, new DefaultMessageOutboxDao().getOutboxFromMessageId(cloud.getId()).getErrorCode());

    // the connector route: the app's command reaches the connector app, whose result marks it sent
    SmsMmsMessage sent = send("+436991234562", "By the connector", order -> EXAMPLE_CONNECTOR.equals(order.getPackageName()));
    // Commands received by the connector app are recorded in order, so index 0 is the one for this
    // first connector send.
    Bundle command = example.commands.get(0).getBundleExtra("command");
    assertEquals(4, command.getInt("command_type"));
    assertEquals("Example", command.getString("command_sub_connector"));
    // Each recipient is given as the number followed by the same number in angle brackets.
    assertArrayEquals(new String[] {"+436991234562 <+436991234562>"}, command.getStringArray("command_recipients"));
    assertEquals("By the connector", command.getString("command_text"));
    example.report(example.commands.get(0), (short) 0);
    // Reporting 0 for the command leads to delivery status -1; the report is handled
    // asynchronously, hence the wait.
    ScreenHelper.idleUntil(() -> MessageManager.getMessage(app, sent.getId(), 0).getDeliveryStatus() == -1);

    // its error flag: the text waits for a retry
    SmsMmsMessage failed = send("+436991234563", "Not by the connector", order -> EXAMPLE_CONNECTOR.equals(order.getPackageName()));
    // Reporting 32 for the second command leaves the outbox entry with one retry and the message
    // with delivery status 47.
    example.report(example.commands.get(1), (short) 32);
    ScreenHelper.idleUntil(() -> new DefaultMessageOutboxDao().getOutboxFromMessageId(failed.getId()).getRetryCount() == 1);
    assertEquals(47, MessageManager.getMessage(app, failed.getId(), 0).getDeliveryStatus());
  }

  /**
   * Package name of the second connector app; order entries are matched to it by package name.
   */
  private static final String EXAMPLE_CONNECTOR = "de.ub0r.android.websms.connector.example";

  /** The user writes a text, picks the carrier and sends; returns the message. */
  private SmsMmsMessage send(String number, String body, Predicate<SmsConnectorOrderData> carrier) throws Exception {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
    intent.putExtra("sms_body", body);
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    // Waits for the carrier info on the compose screen before picking, so the carrier choice is
    // available.
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_sms);
    MessagingTestHelper.pickCarrier(compose, carrier);
    compose.findViewById(R.id.send).performClick();
    // Sending opens the thread screen, and its threadId extra is how the sent message is found.
    long threadId = shadowOf(app).getNextStartedActivity().getLongExtra("threadId", 0);
    MessagingTestHelper.runStartedServices(MessageSendService.class);
    // Each call uses a fresh number, so the thread holds only this message and index 0 is it.
    return MessageManager.getMessages(app, threadId, null).get(0);
  }
}
