/*
 * Finishes an MMS download and answers the network. handleDownloadResponseMms takes the
 * m-retrieve.conf PDU from its argument or from the PDU file store, parses it, saves non-duplicate
 * messages to the MMS inbox, sends either an acknowledge or a notify-response PDU, and deletes the
 * notification message. On a failure it schedules a retry for the push message URI, sets the retry
 * alarm and reports the failed transaction. sendResponse composes each reply PDU, writes it to the
 * file store and hands it to SmsManager.sendMultimediaMessage, with a broadcast to
 * SendMmsMessageReceiver on completion.
 */
package com.zenmevia.android.lib.util;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MmsConfig;
import com.zenmevia.android.lib.messaging.SendMmsMessageReceiver;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.listener.ListenerService;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.AcknowledgeInd;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.ReadRecInd;
import com.google.android.mms.pdu.RetrieveConf;
import com.zenmevia.android.lib.messaging.transaction.CompatPduPersister;
import com.zenmevia.android.lib.messaging.transaction.RetrieveTransaction;
import com.zenmevia.android.lib.messaging.transaction.RetryScheduler;
import com.zenmevia.android.lib.provider.MmsPduProvider;

import org.apache.log4j.Logger;

public class MessageDownloadResponseUtil
{
  private static Logger logger = Logger.getLogger(MessageDownloadResponseUtil.class);

  /**
   * status 0 means the download succeeded. pushMsgUri is the notification message, whose id finds
   * it for retry, response and deletion. A non-zero responseMode sends an acknowledge indication;
   * zero sends a notify response with STATUS_RETRIEVED. statusCode is reported only when status is
   * non-zero; the other failures report the retrieve-conf message type.
   */
  public static void handleDownloadResponseMms(Context context, long messageProviderId, int status,
      int statusCode, String pushMsgUri, byte[] pdu, int responseMode)
  {
    if (status == 0)
    {
      Uri msgUri = null;

      // read pdu from file
      if (pdu == null)
      {
        pdu = MmsPduProvider.readPduFromFile(context, messageProviderId);
      }

      if (pdu != null)
      {
        try
        {
          GenericPdu retrieveData = CompatUtil.getPduParser(pdu).parse();

          if ((retrieveData == null)
              || (retrieveData.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF))
          {
            logger.warn("invalid m-retrieve.conf pdu - "
                + (retrieveData != null ? "message type: " + retrieveData.getMessageType()
                    : "null pdu"));

            // report failed mms
            RetryScheduler.getInstance(context).scheduleRetry(Uri.parse(pushMsgUri));
            RetryScheduler.setRetryAlarm(context);
            MmsFailureReportUtil.reportFailedMmsTransaction(context, true, null, null, null,
                Integer.toString(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF));
          }
          else
          {
            // A duplicate is not saved again, but the response is still sent and the notification
            // still deleted.
            if (!RetrieveTransaction.isDuplicateMessage(context, (RetrieveConf)retrieveData))
            {
              // stop listening
              ListenerService.stopListening();

              // Listening is paused only around the inbox write, and the finally block restarts it
              // even if persist or the date update throws.
              try
              {
                // persist pdu and set content uri
                msgUri = CompatPduPersister.getPduPersister(context).persist(retrieveData,
                    Telephony.Mms.Inbox.CONTENT_URI, true, true, null);

                // delete pdu from file
                MmsPduProvider.deletePduFile(context, messageProviderId);

                // Mms DATE is stored in seconds, hence the division of the millisecond clock by
                // 1000.
                if (!App.getAccountPreferences().useServerTimestamp())
                {
                  // set current system time
                  ContentValues values = new ContentValues(1);
                  values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L);
                  context.getContentResolver().update(msgUri, values, null, null);
                }
              }
              finally
              {
                // start listening again
                ListenerService.startListening();
              }

              // handle successful mms transaction
              MessageUtil
                  .handleSuccessfulMmsTransaction(context, ContentUris.parseId(msgUri), true);
            }

            if (responseMode != 0)
            {
              // send acknowledge
              sendAcknowledgeIndicator(context, Uri.parse(pushMsgUri), (RetrieveConf)retrieveData);
            }
            else
            {
              // send notification response
              sendNotificationRespInd(context, Uri.parse(pushMsgUri), PduHeaders.STATUS_RETRIEVED);
            }

            // delete notification from inbox
            SmsMmsMessage message = MessageManager.getMessage(context,
                ContentUris.parseId(Uri.parse(pushMsgUri)), 1);

            if (message != null)
            {
              MessageManager.deleteMessage(context, message, true, false);
            }
          }
        }
        catch (Exception e)
        {
          logger.error("unable to parse response", e);

          // report failed mms
          RetryScheduler.getInstance(context).scheduleRetry(Uri.parse(pushMsgUri));
          RetryScheduler.setRetryAlarm(context);
          MmsFailureReportUtil.reportFailedMmsTransaction(context, true, null, null, null,
              Integer.toString(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF));
        }
      }
      else
      {
        // report failed mms
        RetryScheduler.getInstance(context).scheduleRetry(Uri.parse(pushMsgUri));
        RetryScheduler.setRetryAlarm(context);
        MmsFailureReportUtil.reportFailedMmsTransaction(context, true, null, null, null,
            Integer.toString(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF));
      }
    }
    else
    {
      // report failed mms
      RetryScheduler.getInstance(context).scheduleRetry(Uri.parse(pushMsgUri));
      RetryScheduler.setRetryAlarm(context);
      MmsFailureReportUtil.reportFailedMmsTransaction(context, true, null, null, null,
          Integer.toString(statusCode));
    }
  }

  /**
   * Without a transaction id nothing is sent and true is returned. The From field is set to the
   * device's own line number.
   */
  private static boolean sendAcknowledgeIndicator(Context context, Uri pushMsgUri,
      RetrieveConf retrieveData)
  {
    byte[] transactionId = retrieveData.getTransactionId();

    if (transactionId != null)
    {
      try
      {
        GenericPdu pdu = new AcknowledgeInd(PduHeaders.CURRENT_MMS_VERSION, transactionId);
        String myNumber = TelephonyUtil.getLineNumber(context);
        pdu.setFrom(new EncodedStringValue(myNumber));
        return sendResponse(context, pushMsgUri, pdu);
      }
      catch (Exception e)
      {
        logger.error("failed do send acknowledge indicator: " + pushMsgUri, e);
        return false;
      }
    }

    return true;
  }

  /**
   * Loads the stored notification from pushMsgUri to reuse its transaction id; returns false if
   * loading or composing fails with MmsException.
   */
  public static boolean sendNotificationRespInd(Context context, Uri pushMsgUri, int status)
  {
    try
    {
      NotificationInd notificationInd = (NotificationInd)PduPersister.getPduPersister(context).load(
          pushMsgUri);

      GenericPdu pdu = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION,
          notificationInd.getTransactionId(), status);
      return sendResponse(context, pushMsgUri, pdu);
    }
    catch (MmsException e)
    {
      logger.error("failed to load or send notificationRespInd from: " + pushMsgUri, e);
      return false;
    }
  }

  /**
   * Loads the read-report PDU already stored at msgUri, adds the own number as sender and sends
   * it.
   */
  public static boolean sendReadRecInd(Context context, Uri msgUri)
  {
    try
    {
      ReadRecInd pdu = (ReadRecInd)PduPersister.getPduPersister(context).load(msgUri);
      String myNumber = TelephonyUtil.getLineNumber(context);
      pdu.setFrom(new EncodedStringValue(myNumber));

      return sendResponse(context, msgUri, pdu);
    }
    catch (MmsException e)
    {
      logger.error("failed to load or send readRecInd from: " + msgUri, e);
      return false;
    }
  }

  /**
   * Returns false when the PDU file cannot be written; otherwise true once the send is handed to
   * SmsManager.
   */
  private static boolean sendResponse(Context context, Uri pushMsgUri, GenericPdu pdu)
      throws MmsException
  {
    byte[] bytes = new PduComposer(context, pdu).make();

    // response pdus are stored under an id offset from the push message id
    Uri pduUri = MmsPduProvider.writePduToFile(context,
        ContentUris.parseId(pushMsgUri) + 2147483647L, bytes);

    if (pduUri != null)
    {
      // The intent carries pduUri as its data, so the PendingIntent for each response is distinct
      // even though request code and flags are 0.
      Intent intent = new Intent("com.zenmevia.android.lib.SEND_MMS_RESPONSE_RECEIVED", pduUri,
          context, SendMmsMessageReceiver.class);
      intent.putExtra("response", true);

      String contentLocation = null;

      // The content location is passed only when MmsConfig asks to notify the WAP MMSC; otherwise
      // it is null.
      if (MmsConfig.getNotifyWapMMSC())
      {
        contentLocation = MessageUtil.getMmsContentLocation(context, pushMsgUri);
      }

      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

      SmsManager sm = SmsManager.getDefault();
      sm.sendMultimediaMessage(context, pduUri, contentLocation, null, pendingIntent);

      return true;
    }

    return false;
  }
}
