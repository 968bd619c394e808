/*
 * Hands the radio's and the platform's answers for a sent SMS and a downloaded MMS to the app's
 * response services, started by explicit intent as an outside sender would. The SMS test reads the
 * sent row's URI from the SIM send's PendingIntent and reports a one-part success. The MMS test
 * answers a pushed notification with a retrieve-conf PDU and then parses the acknowledgement the
 * app sends to the MMSC. rows() flattens query results to text for the comparisons.
 */
package com.zenmevia.android.lib.messaging;

import static com.zenmevia.android.testing.NotificationTestHelper.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.messaging.outbox.MessageOutboxDb;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.MmsRetrievalHelper;
import com.zenmevia.android.testing.NotificationTestHelper;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The response services, which the manifest offers for the radio's and the platform's answers. */
public class MessageResponseServicesTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void theSimsSendResponseHandedToTheServiceMarksTheTextSent() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    Conversation conversation = new Conversation();
    conversation.addRecipient(App.getContactManager().getContact("+436991234567", false));
    MessageSendService.sendMessage(SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId, MessageOutbox.REQUEST_ID_NONE,
        conversation, "On my way", false, false);
    MessagingTestHelper.runStartedServices(MessageSendService.class);
    // The data URI of the first part's sent PendingIntent names the stored SMS row the response
    // must refer to.
    Uri sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0))
        .getSavedIntent().getData();
    // The message stays pending in the outbox until the radio answers.
    assertEquals(1, MessageOutboxDb.getPendingMessages().size());

    // the radio's answer for the message: sent in one part, no error
    start(new Intent("com.zenmevia.android.lib.INTENT_ACTION_HANDLE_SEND_RESPONSE_SIM", sent, app, MessageSendResponseService.class)
        .putExtra("errorCode", 0).putExtra("parts", 1));
    // The start above reported errorCode 0, meaning no error, and 1 part sent, and running the
    // service applies that answer.
    runStartedService(MessageSendResponseService.class);

    // out of the outbox, and sent without a delivery report to wait for
    assertEquals(0, MessageOutboxDb.getPendingMessages().size());
    // These are the status, type and body of the only SMS row, joined by spaces in rows().
    assertEquals("-1 2 On my way", rows(Telephony.Sms.CONTENT_URI, "status", "type", "body"));
  }

  @Test
  public void thePlatformsDownloadResponseHandedToTheServiceStoresTheMmsAndAnswersTheMmsc() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    MmsRetrievalHelper.pushNotification("+436601234567", "T7");
    // runDownload returns the download the push started, whose content URI and mms_uri the
    // response carries.
    ShadowSmsManager.DownloadMultimediaMessageParams download = MmsRetrievalHelper.runDownload();

    // the platform's answer for the notification: the message the MMSC gave
    start(new Intent("com.zenmevia.android.lib.INTENT_ACTION_HANDLE_DOWNLOAD_RESPONSE_MMS", download.getContentUri(), app,
        MessageDownloadResponseService.class)
        .putExtra("errorCode", 0)
        .putExtra("mms_uri", shadowOf(download.getDownloadedIntent()).getSavedIntent().getStringExtra("mms_uri"))
        .putExtra("android.telephony.extra.MMS_DATA", MmsRetrievalHelper.retrieveConf("+436601234567", "T7", "See you")));
    // The MMS_DATA extra holds the helper's retrieve-conf PDU built from the same sender and value
    // as the push, plus the text.
    runStartedService(MessageDownloadResponseService.class);

    // stored in place of the notification, which is done with, and the MMSC is told
    assertEquals("132 1", rows(Telephony.Mms.CONTENT_URI, "m_type", "msg_box"));
    // trim tolerates whitespace around the stored text.
    assertEquals("See you", rows(Uri.parse("content://mms/part"), "text").trim());
    // An empty string means no pending-message row is left.
    assertEquals("", rows(Telephony.MmsSms.PendingMessages.CONTENT_URI, "msg_id"));
    byte[] answer;
    // The acknowledgement is read back from the content URI of the last MMS the shadow SmsManager
    // sent.
    try (InputStream in = app.getContentResolver().openInputStream(
        shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getContentUri())) {
      answer = in.readAllBytes();
    }
    // The parsed PDU must be a NotifyRespInd with the retrieved status.
    assertEquals(PduHeaders.STATUS_RETRIEVED, ((NotifyRespInd) new PduParser(answer, true).parse()).getStatus());
  }

  /** Starts the service as a sender outside the app's code does; the manifest must offer it. */
  private void start(Intent intent) {
    // resolveService returns null when no manifest entry matches the intent, which fails the test
    // before the service is started.
    assertNotNull(app.getPackageManager().resolveService(intent, 0));
    app.startService(intent);
  }

  /** The columns of the store's rows, a line each. */
  private String rows(Uri uri, String... columns) {
    // Columns within a row are joined by a space and rows by a newline. Two rows of columns a and
    // b give "a1 b1\na2 b2", and a query with no rows gives "".
    StringBuilder rows = new StringBuilder();
    try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null)) {
      while (cursor.moveToNext()) {
        for (int i = 0; i < columns.length; i++) {
          // A newline comes only before the first column of a row once something has been written,
          // and a null value is appended as "null".
          rows.append(i > 0 ? " " : rows.length() > 0 ? "\n" : "").append(cursor.getString(i));
        }
      }
    }
    return rows.toString();
  }
}
