/*
 * Tests the message sync between the phone's message store and the server, with an OtherDevice
 * standing for the user's web client. The tests cover several paths. Messages come down into the
 * store and go up from it, a mass deletion waits for the user's confirmation, and a device the
 * server dropped is created again. A sync started offline waits for a pending job, and a received
 * MMS picture is uploaded as an attachment before its message is synced, with retries while
 * offline. The helpers build a synced phone, deliver a picture MMS through the platform's download
 * path, look up its store id, and run the queued upload work by hand. The MMS tests rely on
 * JobWorkShadow and native graphics to queue the work and to encode and decode the PNG.
 */
package com.zenmevia.android.lib.net.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Telephony;

import com.google.android.mms.pdu.PduPart;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.activity.DialogContainerActivity;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dialog.ManualSyncDialog;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.provider.MessageSyncProvider;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageJobsHelper;
import com.zenmevia.android.testing.MessageStoreProvider;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.MmsRetrievalHelper;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

public class MessageSyncActionTest extends AppTestBase {

  @Test
  public void bringsTheServersMessagesIntoTheStoreAndSendsThePhonesOnes() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    long msisdn = SyncTestHelper.registeredDevice();
    OtherDevice web = new OtherDevice(msisdn, false);
    // The web client puts one outgoing, read message on the server, which the phone must then
    // bring down.
    web.sync("/user/message/sync", new JSONObject().put("operation", 1).put("address", "+436641234567")
        .put("message", "Sent from the web").put("incoming", false).put("read", true).put("status", 2)
        .put("origin", 2).put("dateSent", System.currentTimeMillis()));

    // the syncs the device registration started
    SyncTestHelper.runStarted(SyncService.class);

    // Robolectric's message store keeps no rows: what reached it is its record of the inserts
    boolean stored = false;
    // stored becomes true if any insert into the SMS content URI had the web message's body.
    for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
      stored |= insert.getUri().equals(Telephony.Sms.CONTENT_URI)
          && "Sent from the web".equals(insert.getContentValues().getAsString("body"));
    }
    assertTrue(stored);
    // The sync table row, with a server_message_id above zero, links the stored message to its
    // server copy.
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
    // updateInsertMessageSync must return true, meaning the message was registered for the upward
    // sync.
    assertTrue(MessageUtil.updateInsertMessageSync(app, received));
    // Starting the message sync only queues a SyncService start; runStarted then runs it.
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    SyncTestHelper.runStarted(SyncService.class);

    JSONArray handed = web.sync("/user/message/sync");
    // The server now holds exactly this one message from the phone, with its body and address.
    assertEquals(1, handed.length());
    assertEquals("Received on the phone", handed.getJSONObject(0).getString("message"));
    assertEquals("+436649876543", handed.getJSONObject(0).getString("address"));
  }

  @Test
  public void aMassDeletionIsSentOnlyOnceTheUserConfirmsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    // This test installs MessageStoreProvider because it deletes from the store, whereas the first
    // test only reads the resolver's record of inserts.
    MessageStoreProvider.install();
    long msisdn = SyncTestHelper.registeredDevice();
    OtherDevice web = new OtherDevice(msisdn, false);
    // Two messages come down first, so there is something in the store to delete.
    web.sync("/user/message/sync", message("First"), message("Second"));
    SyncTestHelper.runStarted(SyncService.class);

    // both messages are deleted from the phone's store behind the app's back; the manual sync
    // finds the deletion and asks the user
    app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
    // The dialog is built on the application context and its sync button is clicked directly, as
    // the user would start a manual sync.
    new ManualSyncDialog(app).findViewById(R.id.sync).performClick();
    SyncTestHelper.runStarted(SyncService.class);
    // The question arrives as a DialogContainerActivity start, and until it is answered nothing
    // goes up, so the web sync is empty.
    Intent dialog = shadowOf(app).getNextStartedActivity();
    assertEquals(DialogContainerActivity.class.getName(), dialog.getComponent().getClassName());
    assertEquals(0, web.sync("/user/message/sync").length());

    // Setting up the activity with that intent shows the dialog, and its sync button is the
    // confirmation.
    Robolectric.buildActivity(DialogContainerActivity.class, dialog).setup();
    ShadowDialog.getLatestDialog().findViewById(R.id.sync).performClick();
    SyncTestHelper.runStarted(SyncService.class);
    JSONArray deleted = web.sync("/user/message/sync");
    // Both deletions go up together, and the first carries operation 2.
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

    // The next sync finds that the server no longer knows this device.
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    SyncTestHelper.runStarted(SyncService.class);

    assertTrue(App.getAccountPreferences().isDeviceInvalidated());
    // The device is marked invalidated and its id is reset to -1 until it is created again.
    assertEquals(-1, App.getAccountPreferences().getDeviceId());
    Intent create = shadowOf(app).getNextStartedActivity();
    assertEquals(CreateDeviceActivity.class.getName(), create.getComponent().getClassName());
    // the user lets this phone take the place back
    Robolectric.buildActivity(CreateDeviceActivity.class, create).setup();
    // the question, not the progress dialog shown while the server answers
    SyncTestHelper.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
    // Clicking the positive button on the question lets this phone take its place back.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Waits until a new positive device id has been stored.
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
    // The current network is kept so it can be restored later; a null active network means
    // offline.
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync(false, false, MessageSyncAction.SyncMode.GET, false, 0);
    SyncTestHelper.runStarted(SyncService.class);
    // The failed GET sync is remembered in the preferences, and job 9000 is scheduled to run
    // PendingJobService.
    assertEquals(MessageSyncAction.SyncMode.GET, App.getAccountPreferences().getPendingMessageSync());
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertEquals(PendingJobService.class.getName(), scheduler.getPendingJob(9000).getService().getClassName());

    // online again, the system runs the job
    shadowOf(connectivity).setActiveNetworkInfo(network);
    // onStartJob is called with null parameters on a created service, standing in for the system
    // running the job.
    Robolectric.buildService(PendingJobService.class).create().get().onStartJob(null);
    SyncTestHelper.runStarted(SyncService.class);
    // The pending sync is cleared, and the message that was on the server while offline is now in
    // the sync table.
    assertEquals(null, App.getAccountPreferences().getPendingMessageSync());
    try (Cursor synced = app.getContentResolver().query(MessageSyncProvider.MessageSync.getContentUri(), null,
        "server_message_id > 0 AND body = ?", new String[] {"While offline"}, null)) {
      assertEquals(1, synced.getCount());
    }
  }

  @Test
  @Config(shadows = MessageJobsHelper.JobWorkShadow.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aReceivedMmsGoesToTheServerWithItsPictureAsACloudAttachment() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    OtherDevice web = syncedPhone();
    receivePictureMms(app);

    // the stored message's picture is uploaded by the queued work, then the sync hands the message on
    runUploadWork();
    SyncTestHelper.runStarted(SyncService.class);

    JSONArray handed = web.sync("/user/message/sync");
    assertEquals(1, handed.length());
    // The message must be exactly the text "Look at this", a newline, the attachment base URL and
    // a key of word characters, which is captured as group 1.
    Matcher link = Pattern.compile("Look at this\\n" + Pattern.quote(app.getString(R.string.attachment_base_url)) + "(\\w+)")
        .matcher(handed.getJSONObject(0).getString("message"));
    // The message text is given as the failure message, so a mismatch shows what arrived.
    assertTrue(handed.getJSONObject(0).getString("message"), link.matches());
    assertTrue(handed.getJSONObject(0).getBoolean("incoming"));
    assertTrue(MultimediaAttachment.getAttachment(app, link.group(1)).isComplete());
    // The server lists the attachment's parts by key, and the first part's URL must serve the
    // picture.
    JSONObject part = web.call("/attachment/parts/get", new JSONObject().put("attachmentKey", link.group(1)))
        .getJSONArray("parts").getJSONObject(0);
    try (InputStream in = new URL(part.getString("url")).openStream()) {
      // Width 40 matches the 40x30 bitmap built in receivePictureMms.
      assertEquals(40, BitmapFactory.decodeStream(in).getWidth());
    }
  }

  @Test
  @Config(shadows = MessageJobsHelper.JobWorkShadow.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void anMmsUploadThatFailedOfflineIsRetriedByItsAlarmAndWhenTheNetworkIsBack() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    OtherDevice web = syncedPhone();
    receivePictureMms(app);

    // the network is gone when the upload work runs: no attachment key, the upload waits for its retry
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // Going offline before the work runs makes the upload fail and schedule a retry.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    runUploadWork();
    long mmsId = receivedMmsId(app);
    MultimediaAttachment attachment = MultimediaAttachment.getAttachment(app, true, mmsId);
    // With no attachment key yet, the first failure sets retryCount to 1 and a retry time more
    // than 4 minutes ahead.
    assertEquals(null, attachment.getAttachmentKey());
    assertEquals(1, attachment.getRetryCount());
    assertTrue(attachment.getRetryOn() > System.currentTimeMillis() + 4 * 60 * 1000);
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    // The next scheduled alarm triggers exactly at the stored retry time.
    assertEquals(attachment.getRetryOn(), alarms.peekNextScheduledAlarm().triggerAtTime);

    // the retry time comes (the app's clock is the real one, so the stored time is moved) and the
    // alarm starts the upload again; still offline, it waits twice as long
    attachment.setRetryOn(System.currentTimeMillis());
    attachment.save(app);
    // The alarm's PendingIntent is sent by hand, and the AttachmentUploadService starts it causes
    // are run before the queued work.
    alarms.getNextScheduledAlarm().operation.send();
    MessagingTestHelper.runStartedServices(AttachmentUploadService.class);
    runUploadWork();
    attachment = MultimediaAttachment.getAttachment(app, true, mmsId);
    // After the second failure the count is 2 and the wait is more than 9 minutes, about twice the
    // first, and nothing has been synced.
    assertEquals(2, attachment.getRetryCount());
    assertTrue(attachment.getRetryOn() > System.currentTimeMillis() + 9 * 60 * 1000);
    assertEquals(0, web.sync("/user/message/sync").length());

    // back online once the retry time has come: the system tells the app, which uploads and syncs
    attachment.setRetryOn(System.currentTimeMillis());
    attachment.save(app);
    shadowOf(connectivity).setActiveNetworkInfo(network);
    // A CONNECTIVITY_ACTION broadcast with the Wi-Fi type tells the app that the network is back.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
    runUploadWork();
    SyncTestHelper.runStarted(SyncService.class);

    JSONArray handed = web.sync("/user/message/sync");
    assertEquals(1, handed.length());
    attachment = MultimediaAttachment.getAttachment(app, true, mmsId);
    assertTrue(attachment.isComplete());
    // Once complete, the attachment's key ends the synced message text.
    assertTrue(handed.getJSONObject(0).getString("message").endsWith(attachment.getAttachmentKey()));
  }

  @Test
  @Config(shadows = MessageJobsHelper.JobWorkShadow.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aCancelledUploadsMessageIsDeletedAndItsIdHoldsNoLaterMmsBack() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    OtherDevice web = syncedPhone();
    ContentValues text = new ContentValues();
    text.put("address", "+436641234567");
    text.put("body", "With a picture");
    // The same text is inserted twice and only the second row's id is kept, so the cancelled text
    // is not the first row.
    app.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, text);
    long smsId = ContentUris.parseId(app.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, text));

    // the user cancels the upload of the second text, as its message row's cancel button does
    MessageJobsHelper.JobWorkShadow.WORK.clear();
    AttachmentUploadService.cancelMessage(app, smsId);
    runUploadWork();
    // After the cancel's work runs, the SMS row is gone and a MESSAGE_LIST_RELOAD broadcast was
    // sent.
    try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "_id=" + smsId, null, null)) {
      assertEquals(0, sms.getCount());
    }
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(intent -> "com.zenmevia.android.lib.MESSAGE_LIST_RELOAD".equals(intent.getAction())));

    // SMS and MMS are counted apart in the store: an MMS gets the cancelled text's id, and still goes up
    receivePictureMms(app);
    runUploadWork();
    SyncTestHelper.runStarted(SyncService.class);
    // The MMS id equals the cancelled SMS id, yet the message still goes up, so the cancel did not
    // block that id for MMS.
    assertEquals(smsId, receivedMmsId(app));
    assertEquals(1, web.sync("/user/message/sync").length());
  }

  /** A registered phone, the default SMS app, after its first message sync; the user's web client. */
  private static OtherDevice syncedPhone() throws Exception {
    // The phone is registered and its first message sync runs, so later checks only see what the
    // test adds.
    long msisdn = MessagingTestHelper.registeredPhone();
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    SyncTestHelper.runStarted(SyncService.class);
    return new OtherDevice(msisdn, false);
  }

  /** The carrier's push of an MMS, then its text and a 40x30 picture fetched by the platform from the MMSC. */
  private static void receivePictureMms(Application app) throws Exception {
    // The queue is cleared, so the first work queued afterwards belongs to this MMS.
    MessageJobsHelper.JobWorkShadow.WORK.clear();
    MmsRetrievalHelper.pushNotification("+436601234567", "T1");
    ShadowSmsManager.DownloadMultimediaMessageParams download = MmsRetrievalHelper.runDownload();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 40x30 ARGB_8888 bitmap is compressed to PNG at quality 100, and those bytes become the
    // picture part's data.
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    PduPart picture = new PduPart();
    picture.setContentType("image/png".getBytes(StandardCharsets.US_ASCII));
    picture.setContentLocation("beach.png".getBytes(StandardCharsets.US_ASCII));
    picture.setData(png.toByteArray());
    // The retrieve-conf bytes are written to the download's content URI, where the platform would
    // place the fetched message.
    try (OutputStream out = app.getContentResolver().openOutputStream(download.getContentUri())) {
      out.write(MmsRetrievalHelper.retrieveConf("+436601234567", "T1", "Look at this", picture));
    }
    // Sending the download's completion PendingIntent with RESULT_OK tells the app that the
    // download finished.
    download.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
  }

  /** The store id of the received MMS. */
  private static long receivedMmsId(Application app) {
    // The inbox row with m_type=132 is taken; if there is none, moveToFirst fails the test instead
    // of returning an id.
    try (Cursor mms = app.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI, new String[] {"_id"}, "m_type=132", null, null)) {
      assertTrue(mms.moveToFirst());
      return mms.getLong(0);
    }
  }

  /** Runs the attachment upload work the app queued first, as the system does. */
  private static void runUploadWork() throws Exception {
    // Waits until work is queued, then removes the first item and passes its intent by reflection
    // to onHandleWork of a freshly created AttachmentUploadService.
    SyncTestHelper.await(() -> !MessageJobsHelper.JobWorkShadow.WORK.isEmpty());
    ReflectionHelpers.callInstanceMethod(Robolectric.buildService(AttachmentUploadService.class).create().get(),
        "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, MessageJobsHelper.JobWorkShadow.WORK.remove(0).getIntent()));
  }

  private static JSONObject message(String text) throws Exception {
    // Builds an incoming, read message with operation 1 for the fixed address, dated now, for the
    // web client to put on the server.
    return new JSONObject().put("operation", 1).put("address", "+436641234567").put("message", text)
        .put("incoming", true).put("read", true).put("status", 0).put("origin", 0)
        .put("dateSent", System.currentTimeMillis());
  }
}
