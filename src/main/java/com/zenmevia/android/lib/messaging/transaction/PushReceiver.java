/*
 * Receives MMS WAP push broadcasts, decides whether this app fully handles them or only updates
 * its own records, and hands the push to a background task. onReceive picks the mode, holds a
 * short timed wake lock and starts ReceivePushTask. When it handles a WAP_PUSH_RECEIVED push
 * fully, it also aborts the broadcast for later receivers. The task parses the push bytes and
 * branches on PDU type. Notifications are stored in the MMS inbox and passed to
 * TransactionService, while delivery and read reports are matched to a known message and recorded,
 * with each provider write wrapped in a ListenerService stop/start pair.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Telephony;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.MmsConfig;
import com.zenmevia.android.lib.messaging.SmsManagerFactory;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.listener.ListenerService;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.DeliveryInd;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.ReadOrigInd;
import com.zenmevia.android.lib.util.CompatUtil;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.PendingMessagesUtil;

import org.apache.log4j.Logger;

public class PushReceiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger(PushReceiver.class);

    /**
     * Returns true when a receiver from the one package named in the check is registered for MMS
     * pushes with a priority above the threshold, in which case onReceive switches to update-only
     * mode. An empty query result, or matches at or below the threshold, give false.
     */
    private boolean ignoreIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        intent.setType("application/vnd.wap.mms-message");
        for (final ResolveInfo resolveInfo : pm.queryBroadcastReceivers(intent, 0)) {
            if ("com.google.android.talk".equals(resolveInfo.activityInfo.packageName)) {
                if (resolveInfo.priority > 202) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats a notification as already seen when any MMS row has the same content location; a null
     * location, a null cursor or zero matching rows all count as new.
     */
    private static boolean isDuplicateNotification(Context context, NotificationInd nInd) {
        byte[] rawLocation = nInd.getContentLocation();
        if (rawLocation != null) {
            String[] projection = new String[] {Telephony.Mms._ID};
            String location = new String(rawLocation);
            String selection = Telephony.Mms.CONTENT_LOCATION + " = ?";
            String[] selectionArgs = new String[] {location};
            Cursor cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if ((cursor.getCount() > 0)) {
                        return true;
                    }
                } finally {
                    // Closing in finally releases the cursor even on the early return of true.
                    cursor.close();
                }
            }
        }
        return false;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Only MMS pushes are handled; any other MIME type passes through untouched.
        if (("application/vnd.wap.mms-message".equals(intent.getType()))) {
            boolean isDefaultMessagingApp = App.isDefaultSmsApp(context, false);

            // In the default-app role the WAP_PUSH_RECEIVED action is skipped here, so only other
            // actions carrying the push are processed.
            if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED") && isDefaultMessagingApp) {
                return;
            }

            if ((logger.isDebugEnabled())) {
                logger.debug("Received PUSH Intent: " + intent);
            }

            // Update-only mode: when not the default app, or when ignoreIntent defers to another
            // receiver, nothing is stored or downloaded and only delivery reports are matched
            // against synced entries.
            boolean updateOnly = !isDefaultMessagingApp || ignoreIntent(context);

            PowerManager pm = (PowerManager)(context.getSystemService(Context.POWER_SERVICE));
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mysms:PushReceiver");
            // Timed acquire: the lock releases itself after 5000 ms, so no code releases it and
            // the background task may outlive it.
            wl.acquire(5 * 1000L);

            // Parsing and database work run off the main thread because onReceive must return
            // quickly.
            new ReceivePushTask(context, updateOnly).execute(intent);

            // Aborting happens only when this receiver takes full ownership; in update-only mode
            // the broadcast continues to other receivers.
            if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED") && !updateOnly) {
                abortBroadcast();
            }
        }
    }

    /**
     * Carries the Context and the mode chosen in onReceive; each instance handles the single
     * intent passed to execute.
     */
    private static class ReceivePushTask extends AsyncTask<Intent, Void, Void> {
        private final Context mContext;
        private final boolean mUpdateOnly;

        public ReceivePushTask(Context context, boolean updateOnly) {
            mContext = context;
            mUpdateOnly = updateOnly;
        }

        @Override
        protected Void doInBackground(Intent... intents) {
            Intent intent = intents[0];
            byte[] pushData = intent.getByteArrayExtra("data");
            // A null result means the bytes did not parse as a PDU; the task then stops without
            // touching storage.
            GenericPdu pdu = CompatUtil.getPduParser(pushData).parse();
            if ((pdu == null)) {
                logger.error("Invalid PUSH data");
                return null;
            }

            CompatPduPersister p = CompatPduPersister.getPduPersister(mContext);
            ContentResolver cr = mContext.getContentResolver();
            int type = pdu.getMessageType();

            // -1 when the intent has no subscription extra; the value is passed straight to
            // SmsManagerFactory.
            int subscriptionId = intent.getIntExtra("subscription", -1);

            try {
                switch (type) {
                    case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                        if (!mUpdateOnly) {
                            NotificationInd nInd = (NotificationInd) pdu;

                            // Carrier config from the SMS manager can switch on transaction ID
                            // appending even when MmsConfig has it off; either source is enough.
                            boolean transIdEnabled = SmsManagerFactory.createSmsManager(subscriptionId)
                                    .getCarrierConfigValues().getBoolean("enabledTransID");
                            if(transIdEnabled){
                                logger.info("appending the transaction ID, based on the SMS manager overrides");
                            }

                            if (MmsConfig.getTransIdEnabled() || transIdEnabled) {
                                byte [] contentLocation = nInd.getContentLocation();
                                if ('=' == contentLocation[contentLocation.length - 1]) {
                                    byte [] transactionId = nInd.getTransactionId();
                                    byte [] contentLocationWithId = new byte [contentLocation.length
                                            + transactionId.length];
                                    System.arraycopy(contentLocation, 0, contentLocationWithId,
                                            0, contentLocation.length);
                                    System.arraycopy(transactionId, 0, contentLocationWithId,
                                            contentLocation.length, transactionId.length);
                                    nInd.setContentLocation(contentLocationWithId);
                                }
                            }

                            // Runs after the append, so the lookup compares against the location
                            // in the form that is stored by persist below.
                            if (!isDuplicateNotification(mContext, nInd)) {
                                // Listening is paused around the write and resumed in finally, so
                                // it restarts even when persist throws.
                                ListenerService.stopListening();
                                Uri uri;
                                try {
                                    // The third argument is the inverse of the auto-download
                                    // setting; the new row's id then sets the pending-message due
                                    // time.
                                    uri = p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, !NotificationTransaction.allowAutoDownload(), true, null);
                                    PendingMessagesUtil.updateDueTime(mContext, ContentUris.parseId(uri));
                                } finally {
                                    ListenerService.startListening();
                                }

                                // TransactionService gets the stored row's URI and type 0 as
                                // extras and is started as a foreground service.
                                Intent i = new Intent(mContext, TransactionService.class);
                                i.putExtra("uri", uri.toString());
                                i.putExtra("type", 0);
                                DaggerForegroundService.startForegroundService(mContext, i, 0L);
                            } else if (logger.isDebugEnabled()) {
                                logger.debug("Skip downloading duplicate message: " +
                                        new String(nInd.getContentLocation()));
                            }
                        }
                        break;

                    case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                    case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                        // Local receive time is the default; only delivery reports can switch to
                        // the PDU's own date, and only when the account preference asks for server
                        // timestamps.
                        long timestamp = System.currentTimeMillis();

                        String messageId;
                        if (type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
                            messageId = new String(((DeliveryInd) pdu).getMessageId());
                            if (App.getAccountPreferences().useServerTimestamp()) {
                                timestamp = ((DeliveryInd) pdu).getDate();
                            }
                        } else {
                            messageId = new String(((ReadOrigInd) pdu).getMessageId());
                        }
                        // In update-only mode read reports are ignored and delivery reports only
                        // update a matching sync entry; nothing is written to the MMS provider.
                        if (mUpdateOnly) {
                            if (type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
                                MessageSyncEntry messageSyncEntry = MessageSyncUtil.searchMmsMessage(mContext, messageId);
                                if (messageSyncEntry != null) {
                                    MessageUtil.handleReceivedMmsDeliveryIndicaton(mContext, messageSyncEntry, timestamp);
                                }
                            }
                        } else {
                            // Reports whose message ID matches no known message are dropped
                            // without any write.
                            SmsMmsMessage message = MessageManager.searchMmsMessage(mContext, messageId);
                            if (message != null) {
                                ListenerService.stopListening();
                                try {
                                    // Passing the found message's thread id files the report in
                                    // the same thread as the original message.
                                    p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, false, true, null, message.getThreadId());
                                } finally {
                                    ListenerService.startListening();
                                }

                                if (type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
                                    MessageUtil.handleReceivedMmsDeliveryIndicaton(mContext, message, timestamp);
                                }
                            }
                        }
                        break;

                    default:
                        logger.error("Received unrecognized PDU.");
                }
            } catch (MmsException e) {
                logger.error("Failed to save the data from PUSH: type=" + type, e);
            } catch (RuntimeException e) {
                logger.error("Unexpected RuntimeException.", e);
            }

            if ((logger.isDebugEnabled())) {
                logger.debug("PUSH Intent processed - type: " + type + ", updateOnly: " + mUpdateOnly);
            }
            return null;
        }
    }
}
