/*
 * Runs MMS transactions as a foreground service. Each start request is queued with its startId
 * onto one background HandlerThread, so requests are handled one at a time in arrival order.
 * Alarm, retry and extra-less intents make the handler scan the pending-message queue and launch a
 * transaction for each eligible row, while an intent with extras launches only the transaction it
 * describes. launchTransaction either drives a Transaction object through the connectivity
 * handler, retrying while that handler allows, or hands the download to the platform SmsManager
 * and records a download state. As observer of each attached Transaction, update broadcasts its
 * outcome, and a partial wake lock is held from onCreate until onDestroy.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.messaging.DownloadMmsMessageReceiver;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.google.android.mms.pdu.PduPersister;
import com.zenmevia.android.lib.messaging.util.DownloadManager;
import com.zenmevia.android.lib.provider.MmsPduProvider;
import com.zenmevia.android.lib.util.AndroidUtil;
import com.zenmevia.android.lib.util.MessageDownloadResponseUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.PendingMessagesUtil;
import com.zenmevia.android.lib.util.SystemUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TransactionService extends DaggerForegroundService implements Observer {
    
	private static Logger logger = Logger.getLogger(TransactionService.class);
    
    /**
     * Created in onCreate, started before each transaction on the own path and stopped in
     * onDestroy; it supplies TransactionSettings and decides whether a failed transaction is
     * retried.
     */
    private TransactionConnectivityHandler connectivityHandler;
    private ServiceHandler serviceHandler;
    
    /**
     * Created once and not reference counted, so the single release in onDestroy frees it however
     * many times it was acquired.
     */
    private PowerManager.WakeLock wakeLock;
    
    /**
     * Bound to the HandlerThread looper created in onCreate, so handleMessage runs off the main
     * thread and handles one message at a time.
     */
    private final class ServiceHandler extends Handler {
        
    	/**
         * Handler that processes messages on the background thread.
         */
        ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handle incoming transaction requests.
         * The incoming requests are processed on a separate handler thread.
         * Message.obj carries the intent object.
         * Message.arg1 is the startId corresponds to the transaction request.
         * when service stops, the service use this startId to stop.
         */
        @Override
        public void handleMessage(Message msg) {
            // Passed to stopSelf; stopSelf(int) only stops the service when this is the latest
            // start request, so a newer queued request keeps the service alive.
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            if (logger.isDebugEnabled()) logger.debug("handleMessage startId: " + serviceId + " intent: " + intent);
            String action = intent.getAction();
            /**
             * Cases:
             * - alarm -> we do pending transactions 
             * - retry -> do pending transactions
             * - intent with an extra in it -> do this transaction 
             * - intent without extras -> do pending transactions
             */
            if ("android.intent.action.ACTION_ONALARM".equals(action)
                    || "android.intent.action.ACTION_ENABLE_AUTO_RETRIEVE".equals(action)
                    || (intent.getExtras() == null)) {

                // Rows whose due time is no later than the queue's maximum due time; a null cursor
                // is handled by the else branch further down.
                Cursor cursor = PduPersister.getPduPersister(TransactionService.this).getPendingMessages(
                        PendingMessagesUtil.getMaximumDueTimeForQueue());
                if (cursor != null) {
                    try {
                        int count = cursor.getCount();

                        if (count == 0) {
                            if (logger.isDebugEnabled()) logger.debug("no pending messages. stopping service.");
                            
                            // reset alarm
                            RetryScheduler.setRetryAlarm(TransactionService.this);
                            // Returning inside the try still runs the finally block, which closes
                            // the cursor and sets the retry alarm again.
                            TransactionService.this.stopSelf(serviceId);
                            return;
                        }

                        int columnIndexMsgId = cursor.getColumnIndexOrThrow("msg_id");
                        int columnIndexMsgType = cursor.getColumnIndexOrThrow("msg_type");

                        if (logger.isDebugEnabled()) logger.debug("check pending messages - count: " + count);

                        ArrayList<TransactionBundle> bundles = new ArrayList<TransactionBundle>();
                        // Rows are first collected into bundles, and transactions are launched
                        // only after the whole cursor has been read.
                        while (cursor.moveToNext()) {
                            int msgType = cursor.getInt(columnIndexMsgType);
                            // Example: msg_type 130 maps to transaction type 1 and takes the
                            // download checks below, 135 maps to 3, 128 maps to 2, and any other
                            // value gives -1.
                            int transactionType = getTransactionType(msgType);
                            if (transactionType == -1) {
                                // skip messages with an unknown message type
                                continue;
                            }

                            // Type 3 matches no case and goes straight to building its bundle
                            // without any further checks.
                            switch (transactionType) {
                            case 2:
                                // send transactions are not handled here
                                continue;
                            case 1:
                                // An err_type of zero means no recorded error; 1 to 9 counts as
                                // transient and any other value as permanent.
                                final int error = cursor.getInt(cursor.getColumnIndexOrThrow("err_type"));

                                // Read for each row; with auto download off every retrieve row is
                                // skipped, but read-report rows are still bundled.
                                boolean autoDownload = DownloadManager.getInstance().isAuto();

                                if (logger.isDebugEnabled()) {
                                    logger.debug("failureType: " + error + ", action: " + action
                                            + ", isTransientFailure: " + isTransientFailure(error) + ", autoDownload: "
                                            + autoDownload);
                                }

                                if (!autoDownload) {
                                    if (logger.isDebugEnabled()) logger.debug("skipping - autodownload off");
                                    // continue so we go to the next message than returning.
                                    continue;
                                }

                                /**
                                 * Don't want auto-download if it gets a perm failure.
                                 */
                                if ((error != 0) && !isTransientFailure(error)) {
                                    if (logger.isDebugEnabled()) logger.debug("skipping - permanent error");
                                    // continue so we go to the next message.
                                    continue;
                                }

                                long msgId = cursor.getLong(columnIndexMsgId);
                                SmsMmsMessage message = MessageManager.getMessage(TransactionService.this, msgId, 1);
                                
                                // Status 129 is the state launchTransaction records after handing
                                // a download to SmsManager, so such a message is left alone here.
                                if (message == null || message.getDownloadStatus() == 129) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("skipping - message not exists or is already downloading - message: " + message);
                                    }
                                    // continue so we go to the next message.
                                    continue;
                                }
                                // Only retrieve rows that passed every check above reach this
                                // point and get a bundle.
                                break;
                            }

                            Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cursor.getLong(columnIndexMsgId));
                            if (uri != null) {
                                bundles.add(new TransactionBundle(transactionType, uri.toString()));
                            }
                        }

                        // Transactions run synchronously one after another on this handler thread,
                        // so a slow one delays the rest and any later queued start requests.
                        if (bundles.size() > 0) {
                            for (TransactionBundle bundle : bundles) {
                                if (logger.isDebugEnabled()) logger.debug("launchTransaction uri=" + bundle.getUri());
                                launchTransaction(bundle);
                            }
                        } else {
                            if (logger.isDebugEnabled()) logger.debug("no pending messages. Stopping service.");
                        }
                        
                    } finally {
                        // Runs on every exit from the try, including the early return and
                        // exceptions while reading rows, so each queue scan ends by rescheduling
                        // the alarm.
                        cursor.close();
                        
                        // reset alarm
                        RetryScheduler.setRetryAlarm(TransactionService.this);
                    }
                } else {
                    if (logger.isDebugEnabled()) logger.debug("no pending messages. Stopping service.");
                    
                    // reset alarm
                    RetryScheduler.setRetryAlarm(TransactionService.this);
                }
            } else {
                if (logger.isDebugEnabled()) logger.debug("launch transaction...");
                try {
                    // Builds the request from the intent's extras; any exception here or in
                    // launchTransaction is logged, and the startId is still stopped below.
                    TransactionBundle bundle = new TransactionBundle(intent.getExtras());
                    if (bundle.getUri() != null) {
                        launchTransaction(bundle);
                        
                        // reset alarm
                        RetryScheduler.setRetryAlarm(TransactionService.this);
                    } else {
                        // No transaction is launched and the alarm is not reset on this path.
                        logger.warn("called transaction service without uri in bundle: " + intent);
                    }
                } catch (Exception e) {
                    logger.error("unable to launch transaction", e);
                }
            }

            // Reached on every path except the empty-cursor return, which stops this startId itself.
            TransactionService.this.stopSelf(serviceId);
        }
    }

    @Override
    public void onCreate() {
        if (logger.isDebugEnabled()) logger.debug("Creating TransactionService");
        super.onCreate();

        createWakeLock();
        // Acquired once per service instance and held until onDestroy, covering every request
        // queued in between.
        acquireWakeLock();

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.

        connectivityHandler = new TransactionConnectivityHandler(this);

        // A single background thread handles all requests in order; its looper is quit in
        // onDestroy.
        HandlerThread thread = new HandlerThread(TransactionService.class.getSimpleName(),
                    Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Must exist before onStartCommand runs, because every start request is posted to it.
        serviceHandler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        if (logger.isDebugEnabled()) logger.debug("Destroying TransactionService");

        if (serviceHandler != null) {
        	// Quitting the looper drops any messages still queued, so requests not yet handled are
        	// discarded.
        	serviceHandler.getLooper().quit();
        }
        
        connectivityHandler.stop();
        
        // Released after the worker looper has been told to quit and connectivity handling has
        // stopped.
        releaseWakeLock();
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shown on every start request, before the work is queued, with id 8794 and a delay taken
        // from the intent by getDelay.
        showForegroundNotification(8794, MessageNotification.getMmsReceiveNotification(this), getDelay(intent));
        
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        // The intent and startId reach handleMessage on the background thread through obj and
        // arg1.
        serviceHandler.sendMessage(msg);
        // Not sticky: after the process is killed the service is not restarted until a new start
        // request arrives, so handleMessage is only given delivered intents.
        return START_NOT_STICKY;
    }

    /**
     * @return true if the error type denotes a transient failure
     */
    private static boolean isTransientFailure(int type) {
        // Example: type 5 is transient and the row may be downloaded again; 0 is not transient but
        // is accepted as no error; 10 or -1 count as permanent.
        return type > 0 && type < 10;
    }

    /**
     * Processes the transaction described by the bundle, either with the
     * platform mms api or with the own connectivity handling.
     * @param bundle
     */
    private void launchTransaction(TransactionBundle bundle) {
        // May be null, in which case default transaction settings are used.
        String mmscUrl = bundle.getMmscUrl();

        // The own path is taken when the platform MMS API is not supported or the account
        // preference returns Boolean.FALSE; otherwise the SmsManager branch below is used.
        if (!SystemUtil.supportsMmsApi() || App.getAccountPreferences().getMmsUseApi() == Boolean.FALSE) {
            
            // start connectivity handler
            connectivityHandler.start();
            
            Transaction transaction = null;
            try {
                // Each pass builds fresh settings and a fresh Transaction; the loop ends on
                // success, on a failure the connectivity handler will not retry, or on an
                // exception.
                for (;;) {
                    TransactionSettings settings;
                    if (mmscUrl != null) {
                        settings = connectivityHandler.getTransactionSettings(mmscUrl, bundle.getProxyAddress(), bundle.getProxyPort());
                    } else {
                        settings = connectivityHandler.getTransactionSettings();
                    }

                    switch (bundle.getTransactionType()) {
                        case 0:
                            // Every transaction receives the same connectivity handler that
                            // supplied its settings.
                            transaction = new NotificationTransaction(this, settings, connectivityHandler, bundle.getUri());
                            break;
                        case 1:
                            transaction = new RetrieveTransaction(this, settings, connectivityHandler, bundle.getUri());
                            break;
                        case 3:
                            transaction = new ReadRecTransaction(this, settings, connectivityHandler, bundle.getUri());
                            break;
                        // Type 2 and unknown types end here; the return still runs the finally
                        // block, where transaction is null on a first pass.
                        default:
                            logger.warn("invalid transaction type: " + bundle.getTransactionType());
                            return;
                    }
                    
                    if (logger.isDebugEnabled()) logger.debug("processTransaction: starting transaction " + transaction);

                    // Attaching before process lets update receive the outcome; update detaches
                    // itself, and the finally below also detaches the last transaction.
                    transaction.attach(this);
                    transaction.process();
                    
                    // retry while the transaction did not succeed and the connectivity handler allows it
                    if (transaction.getState().getState() != 1
                            && connectivityHandler.shouldRetryTransaction()) {
                        continue;
                    }

                    // State 1 is the success state, the same value update treats as complete.
                    if (transaction.getState().getState() == 1) {
                        // Reached once per launch, after the final pass of the loop.
                        connectivityHandler.reportSuccessfulTransaction();
                    }
                    break;
                }
            } catch (Exception e) {
                // The exception ends the loop and is logged without its stack trace; this method
                // records no download state on this path.
                logger.warn("unable to process transaction " + transaction);
            } finally {
                if (transaction != null) {
                    transaction.detach(this);
                }
            }
        } else {
            // handle transaction with mms api
            Uri uri = Uri.parse(bundle.getUri());
            try {
                // Content location stored for the message; if it is null, no platform download can
                // be requested.
                String mmscUrl2 = MessageUtil.getMmsContentLocation(this, uri);
                
                int transactionType = bundle.getTransactionType();
                
                // Only notification (0) and retrieve (1) requests with a content location go to
                // SmsManager; read reports (3) are sent directly, and any other type is marked
                // with state 135.
                if (mmscUrl2 == null || (transactionType != 0 && transactionType != 1)) {
                    if (transactionType == 3) {
                        boolean result = MessageDownloadResponseUtil.sendReadRecInd(this, uri);
                        
                        if (result) {
                            // The report is moved to the sent box only when sending it succeeded.
                            PduPersister.getPduPersister(this).move(uri, Telephony.Mms.Sent.CONTENT_URI);
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("unable to process transaction with lollipop api: " + bundle.getUri() + ", type: " + transactionType);
                        }
                        DownloadManager.getInstance().markState(uri, 135);
                    }
                } else {
                    // With auto download off, a notification is answered as deferred, its state is
                    // set to 128 and the message is marked read, and nothing is downloaded.
                    if (transactionType == 0 && NotificationTransaction.allowAutoDownload() == false) {
                        // 131: deferred
                        MessageDownloadResponseUtil.sendNotificationRespInd(this, uri, 131);
                        
                        DownloadManager.getInstance().markState(uri, 128);
                        
                        // mark as read
                        MessageUtil.handleSuccessfulMmsTransaction(this, ContentUris.parseId(uri), true);
                        
                        // Returns before the download request, so state 129 is never set for this
                        // message.
                        return;
                    }
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("start downloading mms with lollipop api");
                    }
                    
                    long messageId = ContentUris.parseId(uri);
                    // Example: message id 42 gives 2147483689, the id of the provider URI that the
                    // platform writes the downloaded PDU to.
                    long messageIdforOthersApp = messageId + 2147483647L;
                    Uri imageFileUri = MmsPduProvider.getContentUri(messageIdforOthersApp);
                    
                    // The data URI differs per message, so PendingIntents made with request code 0
                    // stay distinct across messages; the extras let the receiver find the message
                    // and its type.
                    Intent resultIntent = new Intent("com.zenmevia.android.lib.DOWNLOAD_MMS_RESPONSE_RECEIVED", imageFileUri, this, DownloadMmsMessageReceiver.class);
                    resultIntent.putExtra("mms_uri", bundle.getUri());
                    resultIntent.putExtra("transaction_type", transactionType);
                    
                    // Asynchronous: the result arrives later as a broadcast to
                    // DownloadMmsMessageReceiver, not as a return value here.
                    SmsManager.getDefault().downloadMultimediaMessage(this, mmscUrl2, imageFileUri, null, PendingIntent.getBroadcast(this, 0, resultIntent, 0));
                
                    // Recorded as 129 so the queue scan in handleMessage skips this message while
                    // the platform download is outstanding.
                    DownloadManager.getInstance().markState(uri, 129);
                }
            } catch (Exception e) {
                logger.error("unable to get content location", e);
                // Any failure in this branch, including from the SmsManager call, marks the
                // message with state 130.
                DownloadManager.getInstance().markState(uri, 130);
            }
        }
    }

    private int getTransactionType(int msgType) {
        // Only queued message types are mapped; type 0 is never produced here and reaches
        // launchTransaction only through an intent bundle.
        switch (msgType) {
        case 128:
            return 2;
        case 130:
            return 1;
        case 135:
            return 3;
        default:
            logger.warn("Unrecognized MESSAGE_TYPE: " + msgType);
            return -1;
        }
    }

    /**
     * Creates a non reference counted partial wake lock
     */
    private synchronized void createWakeLock() {
        // Create a new wake lock if we haven't made one yet.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mysms:" + TransactionService.class.getSimpleName());
            wakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public void update(Observable observable) {
        // Called by transactions attached in launchTransaction once their state changes.
        Transaction transaction = (Transaction)observable;
        try {
            Intent intent = new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION");
            TransactionState state = transaction.getState();
            int result = state.getState();
            // The broadcast always carries the raw state; the uri extra is added only on success.
            intent.putExtra("state", result);
            intent.putExtra(Intent.EXTRA_REFERRER, "mysms");

            switch (result) {
                case 1:
                    if (logger.isDebugEnabled()) logger.debug("transaction complete");
                    
                    intent.putExtra("uri", state.getContentUri());
                    
                    // Notification and retrieve transactions mark their stored message read on
                    // success; read reports do nothing extra here.
                    switch (transaction.getType()) {
                        case 0:
                        case 1:
                            
                            // mark as read
                            MessageUtil.handleSuccessfulMmsTransaction(this, ContentUris.parseId(state.getContentUri()), true);
                            
                            break;
                    } 
                    
                    break;
                case 2:
                    if (logger.isDebugEnabled()) logger.debug("transaction failed");
                    break;
                default:
                    if (logger.isDebugEnabled()) logger.debug("transaction state unknown: " + result);
                    break;
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("update: broadcast transaction - result: " + result + ", type: "+ transaction.getType() + ", messageId: " + state.getContentUri());
            }

            // Sent for every state, including failed and unknown ones.
            AndroidUtil.sendImplicitBroadcast(this, intent);
        } finally {
            // Detaching in finally stops further notifications from this transaction even if
            // building or sending the broadcast throws.
            transaction.detach(this);
        }
    }

    private void acquireWakeLock() {
        logger.debug("acquire wake lock");
        // Called only from onCreate after createWakeLock, so wakeLock is set here.
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            // The isHeld check makes a repeated call do nothing.
            if (wakeLock.isHeld()) {
                logger.debug("release wake lock");
                wakeLock.release();
            }
        }
    }
}
