package com.zenmevia.android.lib.net.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Telephony;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.activity.DialogContainerActivity;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dialog.ManualSyncDialog;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.provider.MessageSyncProvider;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

public class MessageSyncActionTest extends AppTestBase {

  @Test
  public void bringsTheServersMessagesIntoTheStoreAndSendsThePhonesOnes() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    long msisdn = SyncTestHelper.registeredDevice();
    OtherDevice web = new OtherDevice(msisdn, false);
    web.sync("/user/message/sync", new JSONObject().put("operation", 1).put("address", "+436641234567")
        .put("message", "Sent from the web").put("incoming", false).put("read", true).put("status", 2)
        .put("origin", 2).put("dateSent", System.currentTimeMillis()));

    // the syncs the device registration started
    SyncTestHelper.runStarted(SyncService.class);

    // Robolectric's message store keeps no rows: what reached it is its record of the inserts
    boolean stored = false;
    for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
      stored |= insert.getUri().equals(Telephony.Sms.CONTENT_URI)
          && "Sent from the web".equals(insert.getContentValues().getAsString("body"));
    }
    assertTrue(stored);
    try (Cursor synced = app.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), null,
        "server_message_id > 0 AND body = ?", new String[] {"Sent from the web"}, null)) {
      assertEquals(1, synced.getCount());
    }
    assertTrue(App.getAccountPreferences().isInitialSyncCompleteFlagSynced());

    // a message the phone received, registered for the sync as the receiver does
    SmsMmsMessage received = new SmsMmsMessage();
    received.setId(4711);
    received.setThreadId(3);
    received.setAddress("+436649876543");
    received.setBody("Received on the phone");
    received.setFolder(1);
    received.setRead(true);
    received.setDate(System.currentTimeMillis());
    assertTrue(MessageUtil.updateInsertMessageSync(app, received));
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    SyncTestHelper.runStarted(SyncService.class);

    JSONArray handed = web.sync("/user/message/sync");
    assertEquals(1, handed.length());
    assertEquals("Received on the phone", handed.getJSONObject(0).getString("message"));
    assertEquals("+436649876543", handed.getJSONObject(0).getString("address"));
  }

  @Test
  public void aMassDeletionIsSentOnlyOnceTheUserConfirmsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    SyncTestHelper.useThreads();
    long msisdn = SyncTestHelper.registeredDevice();
    OtherDevice web = new OtherDevice(msisdn, false);
    web.sync("/user/message/sync", message("First"), message("Second"));
    SyncTestHelper.runStarted(SyncService.class);

    // Robolectric's store keeps no rows, so both messages are gone from it, as after a deletion
    // elsewhere; the manual sync finds the deletion and asks the user
    new ManualSyncDialog(app).findViewById(R.id.sync).performClick();
    SyncTestHelper.runStarted(SyncService.class);
    Intent dialog = shadowOf(app).getNextStartedActivity();
    assertEquals(DialogContainerActivity.class.getName(), dialog.getComponent().getClassName());
    assertEquals(0, web.sync("/user/message/sync").length());

    Robolectric.buildActivity(DialogContainerActivity.class, dialog).setup();
    ShadowDialog.getLatestDialog().findViewById(R.id.sync).performClick();
    SyncTestHelper.runStarted(SyncService.class);
    JSONArray deleted = web.sync("/user/message/sync");
    assertEquals(2, deleted.length());
    assertEquals(2, deleted.getJSONObject(0).getInt("operation"));
  }

  @Test
  public void aDeviceTheServerNoLongerKnowsIsCreatedAgain() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    long msisdn = SyncTestHelper.registeredDevice();
    SyncTestHelper.runStarted(SyncService.class);
    // another phone takes this one's place on the server (105 for this one)
    new OtherDevice(msisdn, true);

    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    SyncTestHelper.runStarted(SyncService.class);

    assertTrue(App.getAccountPreferences().isDeviceInvalidated());
    assertEquals(-1, App.getAccountPreferences().getDeviceId());
    Intent create = shadowOf(app).getNextStartedActivity();
    assertEquals(CreateDeviceActivity.class.getName(), create.getComponent().getClassName());
    // the user lets this phone take the place back
    Robolectric.buildActivity(CreateDeviceActivity.class, create).setup();
    SyncTestHelper.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    SyncTestHelper.await(() -> App.getAccountPreferences().getDeviceId() > 0);
  }

  @Test
  public void offlineTheSyncWaitsForThePendingJob() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    long msisdn = SyncTestHelper.registeredDevice();
    SyncTestHelper.runStarted(SyncService.class);
    OtherDevice web = new OtherDevice(msisdn, false);
    web.sync("/user/message/sync", message("While offline"));

    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync(false, false, MessageSyncAction.SyncMode.GET, false, 0);
    SyncTestHelper.runStarted(SyncService.class);
    assertEquals(MessageSyncAction.SyncMode.GET, App.getAccountPreferences().getPendingMessageSync());
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertEquals(PendingJobService.class.getName(), scheduler.getPendingJob(9000).getService().getClassName());

    // online again, the system runs the job
    shadowOf(connectivity).setActiveNetworkInfo(network);
    Robolectric.buildService(PendingJobService.class).create().get().onStartJob(null);
    SyncTestHelper.runStarted(SyncService.class);
    assertEquals(null, App.getAccountPreferences().getPendingMessageSync());
    try (Cursor synced = app.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), null,
        "server_message_id > 0 AND body = ?", new String[] {"While offline"}, null)) {
      assertEquals(1, synced.getCount());
    }
  }

  private static JSONObject message(String text) throws Exception {
    return new JSONObject().put("operation", 1).put("address", "+436641234567").put("message", text)
        .put("incoming", true).put("read", true).put("status", 0).put("origin", 0)
        .put("dateSent", System.currentTimeMillis());
  }
}
