/*
 * AsyncTask that, off the main thread, asks TransactionService to fetch one MMS. It resolves the
 * message's URI and starts the service in the foreground with that URI, type 1 and no delay.
 * Failures are logged, not rethrown, and the task always yields null.
 */
package com.zenmevia.android.lib.messaging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.messaging.transaction.TransactionService;

import org.apache.log4j.Logger;

public class DownloadMmsTask extends AsyncTask<SmsMmsMessage, Void, Uri> {

    private static Logger logger = Logger.getLogger(DownloadMmsTask.class);

    /**
     * The context passed in is kept for the task's lifetime and used to start the service.
     */
    private Context context;

    public DownloadMmsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Uri doInBackground(SmsMmsMessage... params) {
        try {
            // Only the first message is used. A call with no arguments throws
            // ArrayIndexOutOfBoundsException, which the catch below logs.
            Uri uri = MessageManager.getMessageUri(params[0]);
            Intent intent = new Intent(context, TransactionService.class);
            intent.putExtra("uri", uri.toString());
            intent.putExtra("type", 1);
            DaggerForegroundService.startForegroundService(context, intent, 0);
        } catch (Exception e) {
            logger.error("Failed to start mms transaction", e);
        }
        return null;
    }
}
