/*
 * Handles the result broadcast of an MMS download. It maps the broadcast's result code to a status
 * number, then passes that status with the response bytes, the stored MMS URI and the transaction
 * type to MessageDownloadResponseUtil. The message id comes from the last segment of the intent's
 * data URI.
 */
package com.zenmevia.android.lib.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.util.MessageDownloadResponseUtil;

import org.apache.log4j.Logger;

public class DownloadMmsMessageReceiver extends BroadcastReceiver {

    private static Logger logger = Logger.getLogger(DownloadMmsMessageReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        int result = getResultCode();
        int status;
        // Null when the broadcast carries no response data.
        byte[] responseData = intent.getByteArrayExtra("android.telephony.extra.MMS_DATA");
        String mmsUri = intent.getStringExtra("mms_uri");
        // Defaults to 0 when the extra is absent.
        int transactionType = intent.getIntExtra("transaction_type", 0);
        // Mapping: RESULT_OK gives status 0, code 1 gives 9999, code 6 returns early, and any
        // other code gives 9901. The raw result code is passed on as well.
        switch (result) {
        case Activity.RESULT_OK:
            if (logger.isDebugEnabled()) {
                logger.debug("downloaded message");
            }
            status = 0;
            break;
        case 6:
            if (logger.isDebugEnabled()) {
                logger.debug("message couldn't be downloaded will be retried by android backend: " + getResultCode());
            }
            // Returns before the handler, so nothing is recorded for this code. According to its
            // log message, the platform retries it.
            return;
        case 1:
            if (logger.isDebugEnabled()) {
                logger.debug("message couldn't be downloaded: " + getResultCode());
            }
            status = 9999;
            break;
        default:
            if (logger.isDebugEnabled()) {
                logger.debug("message couldn't be download: " + getResultCode());
            }
            status = 9901;
            break;
        }
        // parseId reads the trailing numeric segment of the data URI. A non-numeric last segment
        // throws NumberFormatException.
        MessageDownloadResponseUtil.handleDownloadResponseMms(context, ContentUris.parseId(intent.getData()), status, result,
                mmsUri, responseData, transactionType);
    }
}
