/*
 * Handles the results of MMS downloads, one intent at a time on the IntentService worker thread.
 * onHandleIntent takes the message id from the data URI, along with the codes, response bytes,
 * content location and transaction type, and passes them on only for the download-response action.
 * On success, the response from the extra or from a stored PDU file is parsed as an
 * m-retrieve.conf. Unless it is a duplicate, it is persisted to the inbox, then answered and the
 * pending notification deleted. Every failure path schedules a retry for the content location,
 * sets the retry alarm and records tracker events. The static send methods compose a response PDU,
 * write it to a file and hand it to SmsManager.
 */
package com.zenmevia.android.lib.messaging;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsManager;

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
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.messaging.listener.ListenerService;
import com.zenmevia.android.lib.messaging.transaction.CompatPduPersister;
import com.zenmevia.android.lib.messaging.transaction.RetrieveTransaction;
import com.zenmevia.android.lib.messaging.transaction.RetryScheduler;
import com.zenmevia.android.lib.provider.MmsPduProvider;
import com.zenmevia.android.lib.util.CompatUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MmsFailureReportUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.android.theme.util.EasyTracker;

import org.apache.log4j.Logger;

public class MessageDownloadResponseService extends IntentService {
    
    private static Logger logger = Logger.getLogger(MessageDownloadResponseService.class);

    public MessageDownloadResponseService() {
        super("MessageDownloadResponseService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        final Uri uri = intent.getData();
        // The data URI must end in a numeric id; that id also names the PDU file read when the
        // response extra is absent.
        final long id = ContentUris.parseId(uri);
        // Defaults to 99, so a missing extra is treated as a failure rather than as the success
        // value 0.
        int errorCode = intent.getIntExtra("errorCode", 99);
        int resultCode = intent.getIntExtra("resultCode", 0);
        byte[] response = intent.getByteArrayExtra("android.telephony.extra.MMS_DATA");
        String contentLocation = intent.getStringExtra("mms_uri");
        // Defaults to 0, which later selects the notify-resp reply instead of an acknowledge.
        int transactionType = intent.getIntExtra("transaction_type", 0);
        
        if ("com.zenmevia.android.lib.INTENT_ACTION_HANDLE_DOWNLOAD_RESPONSE_MMS".equals(action)) {
            handleDownloadResponseMms(id, errorCode,resultCode, contentLocation, response, transactionType);
        }
    }
    
    private void handleDownloadResponseMms(long mmsId, int errorCode, int resultCode, String contentLocation, byte[] response, int transactionType) {
        if (errorCode == 0) {
            
            // read mms pdu file if response bytes are null
            if (response == null) {
                // May still return null, which falls through to the retry branch below.
                response = MmsPduProvider.readPduFromFile(this, mmsId);
            }
            
            if (response != null) {
                
                try {
                    // parse response and write result to inbox
                    GenericPdu pdu = CompatUtil.getPduParser(response).parse();
                    // A null PDU or any other message type goes to the else branch and is retried.
                    if (pdu != null && pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
                    
                        RetrieveConf retrieveConf = (RetrieveConf)pdu;
                    
                        // A duplicate skips only persisting; the reply is still sent and the
                        // notification still deleted, so the server stops resending.
                        if (!RetrieveTransaction.isDuplicateMessage(this, retrieveConf)) {
                            // pause the listener while the pdu is persisted
                            ListenerService.stopListening();
                            
                            Uri inboxUri;
                            try {
                                // persist returns the new inbox row's URI, which is used below for
                                // the date update and the success handling.
                                inboxUri = CompatPduPersister.getPduPersister(this).persist(retrieveConf, Telephony.Mms.Inbox.CONTENT_URI, true, true, null);
                                
                                // delete received MMS pdu response bytes that are read from file
                                MmsPduProvider.deletePduFile(this, mmsId);
                                
                                // update mms timestamp to current time
                                if  (!App.getAccountPreferences().useServerTimestamp()) {
                                    ContentValues values = new ContentValues(1);
                                    // Telephony.Mms.DATE holds seconds, so milliseconds are
                                    // divided by 1000; for example, 5,250 ms becomes 5.
                                    values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000l);
                                    getContentResolver().update(inboxUri, values, null, null);
                                }
                            } finally {
                                // In finally, so the listener restarts even when persisting
                                // throws; that exception then reaches the outer catch and triggers
                                // a retry.
                                ListenerService.startListening();
                            }
                         
                            long inboxId = ContentUris.parseId(inboxUri);
                            MessageUtil.handleSuccessfulMmsTransaction(this, inboxId, true);
                        }
                        
                        // send appropriate response
                        if (transactionType == 0) {
                            sendNotificationRespInd(this, Uri.parse(contentLocation), PduHeaders.STATUS_RETRIEVED);
                        } else {
                            sendAcknowledgeIndicator(this, Uri.parse(contentLocation), retrieveConf);
                        }
                        
                        // delete mms notification
                        SmsMmsMessage notification = MessageManager.getMessage(this, ContentUris.parseId(Uri.parse(contentLocation)), 1);
                        if (notification != null) {
                            MessageManager.deleteMessage(this, notification, true, false);
                        }
                        
                        EasyTracker.getInstance().sendEvent("MMS", "Receive", "Ok");
                    } else {
                        logger.warn("invalid m-retrieve.conf pdu - " + ((pdu != null) ? "message type: " + pdu.getMessageType() : "null pdu"));
                        RetryScheduler.getInstance(this).scheduleRetry(Uri.parse(contentLocation));
                        RetryScheduler.setRetryAlarm(this);
                        
                        // The event label carries the expected retrieve-conf type number, not the
                        // type actually received.
                        EasyTracker.getInstance().sendEvent("MMS", "Receive", "Error-" + PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
                        
                        if (App.getAccountPreferences().isUsageStatisticsEnabled()) {
                            MmsFailureReportUtil.reportFailedMmsTransaction(this, true, null, null, null, Integer.toString(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF));
                        }
                    }
                } catch (Exception e) {
                    // Any exception from parsing, persisting, replying or deleting lands here and
                    // gets the same retry and reporting as an invalid PDU.
                    logger.error("unable to parse response", e);
                    RetryScheduler.getInstance(this).scheduleRetry(Uri.parse(contentLocation));
                    RetryScheduler.setRetryAlarm(this);
                    
                    EasyTracker.getInstance().sendEvent("MMS", "Receive", "Error");
                    
                    if (App.getAccountPreferences().isUsageStatisticsEnabled()) {
                        MmsFailureReportUtil.reportFailedMmsTransaction(this, true, null, null, null, Integer.toString(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF));
                    }
                }
            } else {
                // Neither the extra nor the PDU file holds the data, so it is retried like a
                // download error.
                RetryScheduler.getInstance(this).scheduleRetry(Uri.parse(contentLocation));
                RetryScheduler.setRetryAlarm(this);
                
                EasyTracker.getInstance().sendEvent("MMS", "Receive", "Error");
                
                if (App.getAccountPreferences().isUsageStatisticsEnabled()) {
                    MmsFailureReportUtil.reportFailedMmsTransaction(this, true, null, null, null, Integer.toString(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF));
                }
            }
            
        } else {
            // MMS download error
            RetryScheduler.getInstance(this).scheduleRetry(Uri.parse(contentLocation));
            RetryScheduler.setRetryAlarm(this);
            
            // On a download error, the result code is used in both the tracker label and the
            // failure report.
            EasyTracker.getInstance().sendEvent("MMS", "Receive", "Error-" + resultCode);
            
            if (App.getAccountPreferences().isUsageStatisticsEnabled()) {
                MmsFailureReportUtil.reportFailedMmsTransaction(this, true, null, null, null, Integer.toString(resultCode));
            }
        }
    }
    
    /**
     * Loads the original notification stored at contentLocation and reuses its transaction id in
     * the reply. An MmsException is logged and yields false.
     */
    public static boolean sendNotificationRespInd(Context context, Uri contentLocation, int status) {
        boolean success = false;
    
        try {
            // create NotificationRespInd from original M-Notification.ind
            NotificationInd notificationInd = (NotificationInd)PduPersister.getPduPersister(context).load(contentLocation);
            
            NotifyRespInd notifyRespInd;
            notifyRespInd = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, notificationInd.getTransactionId(), status);
            
            success = sendResponse(context, contentLocation, notifyRespInd);
        } catch (MmsException e) {
            logger.error("failed to load or send notificationRespInd from: " + contentLocation, e);
        }
        
        return success;
    }
    
    public static boolean sendReadRecInd(Context context, Uri contentLocation) {
        boolean success = false;
        try {
            // The PDU stored at contentLocation is loaded as a read report; its sender is set to
            // this device's line number before sending.
            ReadRecInd readRecInd = (ReadRecInd) PduPersister.getPduPersister(context).load(contentLocation);
            
            String lineNumber = TelephonyUtil.getLineNumber(context);
            readRecInd.setFrom(new EncodedStringValue(lineNumber));
            
            success = sendResponse(context, contentLocation, readRecInd);
        } catch (MmsException e) {
            logger.error("failed to load or send readRecInd from: " + contentLocation, e);
        }
        
        return success;
    }
    
    private static boolean sendAcknowledgeIndicator(Context context, Uri contentLocation, RetrieveConf retrieveConf) {
        // Starts true, so a retrieve-conf without a transaction id counts as success even though
        // nothing is sent.
        boolean success = true;
        byte[] transactionId = retrieveConf.getTransactionId();
        
        if (transactionId != null) {
            try {
                AcknowledgeInd acknowledgeInd = new AcknowledgeInd(PduHeaders.CURRENT_MMS_VERSION, transactionId);
                
                String lineNumber = TelephonyUtil.getLineNumber(context);
                acknowledgeInd.setFrom(new EncodedStringValue(lineNumber));

                success = sendResponse(context, contentLocation, acknowledgeInd);
            } catch (Exception e) {
                logger.error("failed do send acknowledge indicator: " + contentLocation, e);
                success = false;
            }
        }
        
        return success;
    }

    private static boolean sendResponse(Context context, Uri contentLocation, GenericPdu response) throws MmsException {
        boolean success = false;
        
        byte[] pduBytes = new PduComposer(context, response).make();
        // The message id is offset by 2147483647, so the response file's id differs from the
        // message's own; for example, id 12 gives 2147483659.
        Uri pduUri = MmsPduProvider.writePduToFile(context, 2147483647L + ContentUris.parseId(contentLocation), pduBytes);
        
        // A null URI means the file could not be written; the method then returns false without
        // sending.
        if (pduUri != null) {
            final Intent intent = new Intent("com.zenmevia.android.lib.SEND_MMS_RESPONSE_RECEIVED", pduUri);
            intent.putExtra("response", true);
            
            String httpParams = null;
            // The content location is passed as HTTP parameters only when MmsConfig asks for it;
            // otherwise null is passed.
            if (MmsConfig.getNotifyWapMMSC()) {
                httpParams = MessageUtil.getMmsContentLocation(context, contentLocation);
            }
            
            final SmsManager smsManager = SmsManager.getDefault();
            // The send result comes back as a broadcast to the response-received action, flagged
            // with the response extra.
            smsManager.sendMultimediaMessage(context, pduUri, httpParams, null, PendingIntent.getBroadcast(context, 0, intent, 0));
           
            // True only means the PDU was handed to SmsManager, not that the server received it.
            success = true;
        }
        return success;
    }
}
