/*
 * Builds the three steps of receiving an MMS in a test. pushNotification delivers the notification
 * that makes the app start its transaction service. runDownload runs that service and captures the
 * download request it handed to SmsManager. retrieveConf encodes the message bytes a test answers
 * that download with. The calls go in that order, and runDownload clears the captured request so
 * each call sees only its own download.
 */
package com.zenmevia.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.zenmevia.android.lib.messaging.transaction.TransactionService;

import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * What the tests of a received MMS share: the WAP push of its notification as the system delivers
 * it to the default SMS app, the download the app then hands to the platform, and the message the
 * MMSC gives for it.
 */
public final class MmsRetrievalHelper {

  private MmsRetrievalHelper() {
  }

  /** The push of an MMS notification from the sender, the message waiting at the MMSC. */
  public static void pushNotification(String from, String transactionId) throws Exception {
    // The content location ends in the transaction id, so each pushed notification points at its
    // own download on the local server.
    MessageJobsHelper.deliverBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
        .setType("application/vnd.wap.mms-message")
        .putExtra("data", MessageJobsHelper.notificationInd(from, transactionId, "http://localhost:8787/mms/" + transactionId)));
  }

  /** Runs the transaction service the app started and returns the download it asked the platform for. */
  public static ShadowSmsManager.DownloadMultimediaMessageParams runDownload() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    // Polls until a TransactionService start is queued; only then can runStartedService find it
    // instead of failing with an AssertionError.
    ScreenHelper.idleUntil(() -> shadowOf(app).getAllStartedServices().stream()
        .anyMatch(service -> service.getComponent().getClassName().equals(TransactionService.class.getName())));
    NotificationTestHelper.runStartedService(TransactionService.class);
    ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
    ShadowSmsManager.DownloadMultimediaMessageParams download = smsManager.getLastDownloadedMultimediaMessageParams();
    // Clearing the captured parameters keeps the next call from returning this download again.
    smsManager.clearLastDownloadedMultimediaMessageParams();
    return download;
  }

  /** The m-retrieve.conf of OMA-TS-MMS_ENC (6.3) the MMSC answers with: a text from the sender, then the parts. */
  public static byte[] retrieveConf(String from, String transactionId, String text, PduPart... parts) throws Exception {
    RetrieveConf message = new RetrieveConf();
    message.setTransactionId(transactionId.getBytes(StandardCharsets.US_ASCII));
    message.setFrom(new EncodedStringValue(from));
    // The PDU date is in seconds, so the milliseconds are divided by 1000.
    message.setDate(System.currentTimeMillis() / 1000);
    message.setContentType("application/vnd.wap.multipart.related".getBytes(StandardCharsets.US_ASCII));
    // The text part always comes first, UTF-8 encoded with content location text_0.txt; any extra
    // parts follow in the order given.
    PduPart part = new PduPart();
    part.setContentType("text/plain".getBytes(StandardCharsets.US_ASCII));
    part.setCharset(CharacterSets.UTF_8);
    part.setContentLocation("text_0.txt".getBytes(StandardCharsets.US_ASCII));
    part.setData(text.getBytes(StandardCharsets.UTF_8));
    PduBody body = new PduBody();
    body.addPart(part);
    for (PduPart other : parts) {
      body.addPart(other);
    }
    message.setBody(body);
    // PduComposer encodes the whole message to the binary PDU that the download answer carries.
    return new PduComposer(RuntimeEnvironment.getApplication(), message).make();
  }
}
