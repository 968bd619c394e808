package com.zenmevia.android.lib.util.connectors;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.messaging.MessageSendService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

public class SmsConnectorsCacheTest extends AppTestBase {

  @Test
  public void theInboxPutsTheSecondSimIntoTheRoutingOrderWhichSendsTheOrderToTheServerAndCanPickIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MessagingTestHelper.registeredPhone();
    SubscriptionInfo sim1 = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo();
    SubscriptionInfo sim2 = SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo();
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(sim1, sim2));
    // the order has not reached the server yet
    App.getAccountPreferences().setConnectorOrderSyncPending(true);

    Robolectric.buildActivity(ConversationListActivity.class, App.getIntentConversationList(app)).setup();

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
}
