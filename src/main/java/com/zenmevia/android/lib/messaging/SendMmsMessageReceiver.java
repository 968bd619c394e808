/*
 * Receives the result broadcast of an MMS send and decides what to report. Intents flagged with
 * the response extra only log the outcome and then delete the temporary PDU file for the message
 * id. Other intents parse the optional reply in EXTRA_MMS_DATA, turn the platform result code and
 * the reply status into a response code, and pass both to SendManager. A retry result ends either
 * path early, so nothing is cleaned up or reported until the final outcome arrives.
 */
package com.zenmevia.android.lib.messaging;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendConf;
import com.zenmevia.android.lib.provider.MmsPduProvider;
import com.zenmevia.android.lib.util.CompatUtil;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class SendMmsMessageReceiver extends DaggerBroadcastReceiver {
    private static Logger logger = Logger
            .getLogger(SendMmsMessageReceiver.class);

    @Inject
    SendManager sendManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        int resultCode = getResultCode();

        // The intent data must be a URI ending in the numeric message id; parseId takes that last
        // segment.
        long messageId = ContentUris.parseId(intent.getData());
        if (intent.getBooleanExtra("response", false)) {
            // response send
            switch (resultCode) {
            case Activity.RESULT_OK:
                if (logger.isDebugEnabled()) {
                    logger.debug("sent response");
                }
                break;
            case SmsManager.MMS_ERROR_UNSPECIFIED:
                if (logger.isDebugEnabled()) {
                    logger.debug("response couldn't be sent: " + getResultCode());
                }
                break;
            case SmsManager.MMS_ERROR_RETRY:
                // will be retried by android backend
                if (logger.isDebugEnabled()) {
                    logger.debug("response couldn't be sent will be retried by android backend: " + getResultCode());
                }
                // Returning here leaves the PDU file in place for the retry.
                return;
            default:
                if (logger.isDebugEnabled()) {
                    logger.debug("response couldn't be sent: " + getResultCode());
                }
                break;
            }

            // delete temporary pdu file
            MmsPduProvider.deletePduFile(context, messageId);
        } else {
            // message send
            String mmsMessageId = null;
            // status 128 counts as success, also when no response can be parsed
            int mmsStatus = 128;
            byte[] data = intent
                    .getByteArrayExtra(SmsManager.EXTRA_MMS_DATA);
            if (data != null) {
                // parse response
                try {
                    // A reply of any other PDU type fails the cast and is caught below, which
                    // leaves the status at 128 and the id null.
                    SendConf pdu = (SendConf) CompatUtil.getPduParser(data).parse();
                    mmsStatus = pdu.getResponseStatus();
                    if (pdu.getMessageId() != null) {
                        mmsMessageId = PduPersister.toIsoString(pdu
                                .getMessageId());
                    }
                } catch (Exception ex) {
                    logger.error("unable to parse response", ex);
                }
            }

            // 0 means success. 9999 is used for an unspecified error or a reply status other than
            // 128, and 9901 for any other unlisted result code. For example, RESULT_OK with a
            // parsed status of 136 yields 9999.
            int responseCode = 0;

            switch (resultCode) {
            case Activity.RESULT_OK:
                if (mmsStatus == 128) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("sent message: " + mmsMessageId);
                    }
                } else {
                    responseCode = 9999;
                }
                break;
            case SmsManager.MMS_ERROR_UNSPECIFIED:
                responseCode = 9999;
                if (logger.isDebugEnabled()) {
                    logger.debug("message couldn't be sent: " + getResultCode());
                }
                break;
            case SmsManager.MMS_ERROR_RETRY:
                // will be retried by android backend
                if (logger.isDebugEnabled()) {
                    logger.debug("message couldn't be sent will be retried by android backend: " + getResultCode());
                }
                // No report is sent for a retry, so SendManager sees only the final attempt.
                return;
            default:
                if (logger.isDebugEnabled()) {
                    logger.debug("message couldn't be sent: " + getResultCode());
                }
                responseCode = 9901;
                break;
            }
            // The raw result code is passed along with the mapped one.
            sendManager.handleSendResponseMms(messageId, mmsMessageId ,
                    responseCode, resultCode);
        }
    }

}
