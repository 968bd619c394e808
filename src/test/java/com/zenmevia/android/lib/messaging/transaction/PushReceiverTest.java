/*
 * Drives an incoming MMS from push to answer: a WAP push delivery carrying a notification
 * indication is stored in the inbox. TransactionService then hands the download to the shadowed
 * SmsManager. The test plays the platform by writing a retrieve confirmation into the given
 * content URI and firing the downloaded intent. It then checks that a notify response with status
 * retrieved goes back and that the full message and its text are stored. Store answers are
 * registered before the code that reads them runs, so each one is set up just ahead of the step
 * that needs it.
 */
package com.zenmevia.android.lib.messaging.transaction;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageJobsHelper;
import com.zenmevia.android.testing.MmsRetrievalHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

public class PushReceiverTest extends AppTestBase {

  private static final String LOCATION = "http://localhost:8787/mms/T1";

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void anMmsNotificationIsStoredFetchedThroughThePlatformStoredAndAnswered() throws Exception {
    MessageJobsHelper.signInDefaultSmsApp();
    // The thread-id lookup is answered up front with a row whose _id is 7, because it is queried
    // while the notification is being stored.
    MessageJobsHelper.storeAnswers("content://mms-sms/threadID", null, MessageJobsHelper.row("_id", 7L));

    MessageJobsHelper.deliverBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
        .setType("application/vnd.wap.mms-message")
        .putExtra("data", MessageJobsHelper.notificationInd("+436601234567", "T1", LOCATION)));

    // stored in the inbox as a notification, then the store answers with it
    ScreenHelper.idleUntil(() -> !MessageJobsHelper.storeInserts(Telephony.Mms.Inbox.CONTENT_URI).isEmpty());
    // Index 0 is the notification itself; the retrieved message becomes the second insert into the
    // same inbox URI.
    ContentValues notification = MessageJobsHelper.storeInserts(Telephony.Mms.Inbox.CONTENT_URI).get(0);
    assertEquals(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND, (int) notification.getAsInteger(Telephony.Mms.MESSAGE_TYPE));
    assertEquals(LOCATION, notification.getAsString(Telephony.Mms.CONTENT_LOCATION));
    // The row read back for id 1 is the inserted values plus that _id, so the service finds the
    // notification it wrote when it loads it by URI.
    ContentValues stored = new ContentValues(notification);
    stored.put("_id", 1L);
    MessageJobsHelper.storeAnswers("content://mms/inbox/1", null, stored);

    // the download goes to the platform, which fetches the message from the MMSC the notification names
    MessageJobsHelper.runStartedService(TransactionService.class);
    // The request to download is seen only on the shadow of the default SmsManager, so the wait
    // polls for its last download parameters.
    ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
    ScreenHelper.idleUntil(() -> smsManager.getLastDownloadedMultimediaMessageParams() != null);
    ShadowSmsManager.DownloadMultimediaMessageParams download = smsManager.getLastDownloadedMultimediaMessageParams();
    assertEquals(LOCATION, download.getLocationUrl());
    // Writing the retrieve-conf PDU into the content URI the service supplied stands in for the
    // platform's fetch from the MMSC.
    try (OutputStream out = app.getContentResolver().openOutputStream(download.getContentUri())) {
      out.write(MmsRetrievalHelper.retrieveConf("+436601234567", "T1", "Look at this"));
    }
    // Sending the download's PendingIntent with RESULT_OK reports success; idling the main looper
    // delivers it to the service.
    download.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
    shadowOf(Looper.getMainLooper()).idle();

    // the message is stored with its text and the MMSC is told it was retrieved
    ScreenHelper.idleUntil(() -> smsManager.getLastSentMultimediaMessageParams() != null);
    byte[] answer;
    // The notify response is read back from the content URI the service gave the platform to send.
    try (InputStream in = app.getContentResolver().openInputStream(smsManager.getLastSentMultimediaMessageParams().getContentUri())) {
      answer = in.readAllBytes();
    }
    // The cast fails with a ClassCastException if the service sent any other PDU type.
    NotifyRespInd notifyResp = (NotifyRespInd) new PduParser(answer, true).parse();
    assertEquals(PduHeaders.STATUS_RETRIEVED, notifyResp.getStatus());
    // The transaction id must echo the one from the notification.
    assertArrayEquals("T1".getBytes(StandardCharsets.US_ASCII), notifyResp.getTransactionId());
    ContentValues message = MessageJobsHelper.storeInserts(Telephony.Mms.Inbox.CONTENT_URI).get(1);
    assertEquals(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF, (int) message.getAsInteger(Telephony.Mms.MESSAGE_TYPE));
    // The part's text shows up as an update on the MMS content URI, not as an inbox insert.
    assertTrue(MessageJobsHelper.storeUpdates(Telephony.Mms.CONTENT_URI).stream()
        .anyMatch(values -> "Look at this".equals(values.getAsString(Telephony.Mms.Part.TEXT))));
  }
}
