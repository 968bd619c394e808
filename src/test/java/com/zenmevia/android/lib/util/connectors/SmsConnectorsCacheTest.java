package com.zenmevia.android.lib.util.connectors;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.ConversationListActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

public class SmsConnectorsCacheTest extends AppTestBase {

  @Test
  public void theInboxPutsTheSecondSimIntoTheRoutingOrderAndSendsTheOrderToTheServer() throws Exception {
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
  }
}
