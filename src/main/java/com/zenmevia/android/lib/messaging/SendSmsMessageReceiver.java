/*
 * Receives per-part SMS send results and maps each result code to a response code. It reports to
 * SendManager once the last part's result arrives. 0 stands for success, 9999 for a generic
 * failure or a null PDU, and 9901 for other codes. Two specific codes are ignored with an early
 * return.
 */
package com.zenmevia.android.lib.messaging;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class SendSmsMessageReceiver extends DaggerBroadcastReceiver {
    private static Logger logger = Logger
            .getLogger(SendSmsMessageReceiver.class);

    @Inject
    SendManager sendManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        long messageId = ContentUris.parseId(intent.getData());
        int partIndex = intent.getIntExtra("part", 0);
        int totalParts = intent.getIntExtra("parts", 0);
        // Parts are counted from 0, so with parts=3 the last part is part 2. Without the extras
        // both values default to 0, the test becomes 0 == -1, which is false, and nothing is
        // reported.
        boolean lastPart = (partIndex == totalParts - 1);

        int responseCode = 0;

        switch (getResultCode()) {
        case Activity.RESULT_OK:
            if (logger.isDebugEnabled()) {
                logger.debug("sent message: part: " + partIndex + ", last: " + lastPart);
            }
            break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        case SmsManager.RESULT_ERROR_NULL_PDU:
            responseCode = 9999;
            if (logger.isDebugEnabled()) {
                logger.debug("message couldn't be sent: " + getResultCode());
            }
            break;
        case 133179:
        case 133404:
            // htc intermediate states are ignored
            if (logger.isInfoEnabled()) {
                logger.info("message couldn't be sent - htc intermediate state (ignore): " + getResultCode());
            }
            return;
        default:
            if (logger.isDebugEnabled()) {
                logger.debug("message couldn't be sent: " + getResultCode());
            }
            responseCode = 9901;
            break;
        }

        // Only the last part's code reaches SendManager; results for earlier parts are only
        // logged.
        if (lastPart) {
            sendManager.handleSendResponseSim(messageId, responseCode,
                    totalParts);
        }
    }

}
