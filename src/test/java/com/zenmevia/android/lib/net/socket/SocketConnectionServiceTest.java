/*
 * Covers the life of SocketConnectionService against the PushHelper server. The inbox activity
 * starts it with type 2 and the connected channel applies a group rename and starts the message
 * sync for a new message. After 91 quiet seconds the channel reconnects without redelivering
 * acknowledged events, and pausing the inbox sends type 3 with the activity's name. The wake job
 * starts it with type 1 for a while, finishes, stops it, and asks for a reschedule only when no
 * connection came up. A service re-created on a phone without a device stops itself.
 */
package com.zenmevia.android.lib.net.socket;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.ScreenHelper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class SocketConnectionServiceTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Whatever service a test connects is destroyed after it, so it does not outlive that test.
   */
  private ServiceController<SocketConnectionService> service;

  @After
  public void stopService() {
    if (service != null) {
      service.destroy();
    }
  }

  @Test
  public void theInboxHoldsTheChannelOpenWhichHandsOnTheServersEventsAndReconnects() throws Exception {
    long me = PushHelper.signInNewDevice();
    long member = ScreenHelper.newUser();
    int groupId = GroupEndpoint.create("Climbing", new long[] {member}).getGroupId();
    GroupsUtil.insertGroup(app, groupId, "Climbing", 2);
    // Drains the starts made during setup, so the next read sees only what the inbox starts.
    PushHelper.startedServices();

    ActivityController<ConversationListActivity> inbox = Robolectric.buildActivity(ConversationListActivity.class).setup();
    Intent hold = PushHelper.startedService(SocketConnectionService.class);
    assertEquals(2, hold.getIntExtra("type", 0));
    // The start intent only asks for the service; connect brings the channel up against the test
    // server.
    service = PushHelper.connect(hold);

    // a member renames the group
    PushHelper.postAs(member, "/group/rename", new JSONObject().put("groupId", groupId).put("name", "Bouldering"));
    // The rename arrives over the channel and is written into the local group.
    ScreenHelper.idleUntil(() -> "Bouldering".equals(GroupsUtil.getGroup(app, groupId).getName()));
    // a member writes to this user
    PushHelper.postAs(member, "/user/message/send", new JSONObject().put("recipient", me).put("message", "Hi"));
    // Any start with the message sync action counts, so starts of other services in between are
    // ignored.
    ScreenHelper.idleUntil(() -> {
      for (Intent started : PushHelper.startedServices()) {
        if ("com.zenmevia.android.lib.MESSAGE_SYNC".equals(started.getAction())) {
          return true;
        }
      }
      return false;
    });

    // a channel without a sign of life for the ping wait time is opened anew; the acknowledged
    // events do not come again
    GroupsUtil.updateGroup(app, groupId, "Climbing", 0);
    // Advancing the looper clock 91 seconds with no traffic lets the channel give up and
    // reconnect.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
    PushHelper.awaitSocket(SocketConnection.ConnectionStatus.CONNECTING);
    PushHelper.awaitSocket(SocketConnection.ConnectionStatus.CONNECTED);
    PushHelper.control("/control/subscription", new JSONObject().put("msisdn", me).put("productId", 1).put("status", 0)
        .put("periodEnd", System.currentTimeMillis() + 86400000L));
    // A control event sent after the reconnect proves that the new channel delivers.
    ScreenHelper.idleUntil(() -> App.getAccountPreferences().getSubscriptionProductId() == 1);
    // The name stays Climbing because the acknowledged rename was not sent again.
    assertEquals("Climbing", GroupsUtil.getGroup(app, groupId).getName());

    // the inbox lets it go when it is left
    inbox.pause();
    // Pausing the inbox starts the service again, this time to release the hold.
    Intent release = PushHelper.startedService(SocketConnectionService.class);
    assertEquals(3, release.getIntExtra("type", 0));
    assertEquals("ConversationListActivity", release.getStringExtra("activity"));
  }

  @Test
  public void theWakeJobOpensTheChannelForAWhileAndComesAgainOnlyWhenItDidNotConnect() throws Exception {
    PushHelper.signInNewDevice();
    SocketConnectionJobService.schedule(app);
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // The job may run on any network, and it is looked up by id 9010.
    assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduler.getPendingJob(9010).getNetworkType());
    PushHelper.startedServices();

    // as the scheduler runs it, while the channel does not come up
    SocketConnectionJobService job = Robolectric.buildService(SocketConnectionJobService.class).create().get();
    // true means the job keeps running after onStartJob returns.
    assertTrue(job.onStartJob(null));
    assertEquals(1, PushHelper.startedService(SocketConnectionService.class).getIntExtra("type", 0));
    // No connect is made here, so the channel stays down for the whole window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    // it ends, then stops the channel's service
    ScreenHelper.idleUntil(() -> shadowOf(app).getNextStoppedService() != null);
    assertTrue(shadowOf(job).getIsJobFinished());
    // A run without a connection asks to be rescheduled.
    assertTrue(shadowOf(job).getIsRescheduleNeeded());

    // and once more with the channel up
    SocketConnectionJobService again = Robolectric.buildService(SocketConnectionJobService.class).create().get();
    again.onStartJob(null);
    // This time the started intent is connected, so the channel comes up within the window.
    service = PushHelper.connect(PushHelper.startedService(SocketConnectionService.class));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    ScreenHelper.idleUntil(() -> shadowOf(app).getNextStoppedService() != null);
    assertTrue(shadowOf(again).getIsJobFinished());
    // Once the channel has come up, the run asks for no reschedule.
    assertFalse(shadowOf(again).getIsRescheduleNeeded());
  }

  @Test
  public void theServiceCreatedAgainStopsItselfOnAPhoneWithoutADevice() throws Exception {
    // Creating and destroying a first instance makes the one started next a re-creation.
    Robolectric.buildService(SocketConnectionService.class).create().destroy();
    service = Robolectric.buildService(SocketConnectionService.class, new Intent(app, SocketConnectionService.class))
        .create().startCommand(0, 1);
    // No device was signed in during this test, so the started service stops itself.
    ScreenHelper.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
  }
}
