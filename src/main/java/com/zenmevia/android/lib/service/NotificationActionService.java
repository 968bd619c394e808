/*
 * Carries out the actions a user picks on a message notification (mark as read, delete, reply,
 * mark as seen) inside a foreground service, away from the main thread. onStartCommand shows the
 * foreground notification and queues each start intent with its startId on one background
 * HandlerThread, so intents are handled one at a time in arrival order. The handler runs
 * handleIntent and then stopSelf(startId). handleIntent branches on the intent action and loads
 * messages through MessageManager from two parallel extras arrays of ids and types. The read,
 * delete and reply branches then broadcast a conversation list update and refresh the
 * notification. onDestroy quits the looper that onCreate started.
 */
package com.zenmevia.android.lib.service;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.messaging.HeadlessMessageSendService;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class NotificationActionService extends DaggerForegroundService {
    private static Logger logger = Logger.getLogger(NotificationActionService.class);

    /**
     * Bound to the background thread's looper in onCreate, which Android always runs before
     * onStartCommand, so it is set by the time any intent is queued.
     */
    private Handler serviceHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // A single background-priority thread, so two notification actions never touch the same
        // messages at once.
        HandlerThread thread = new HandlerThread(NotificationActionService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        serviceHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The startId travels in arg1 so that each handled intent stops the service with
                // its own start id.
                int startId = msg.arg1;

                Intent intent = (Intent) msg.obj;
                handleIntent(intent);

                // stopSelf(startId) stops the service only if startId is the most recent start; if
                // a newer intent is already queued, the service keeps running until that one is
                // handled.
                stopSelf(startId);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (serviceHandler != null) {
            // Quitting ends the HandlerThread, and any intents still queued are dropped without
            // being handled.
            serviceHandler.getLooper().quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before queueing, with the same fixed id, so repeated starts update
        // one foreground notification rather than adding more.
        showForegroundNotification(8795,
                MessageNotification.getNotificationActionNotification(this), getDelay(intent));

        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);

        // If the process is killed, the service is not restarted and undelivered intents are not
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * In every branch, message_ids[i] and message_types[i] describe the same message, and the loop
     * length comes from message_ids. For example, ids {12, 15} with types {a, b} leads to
     * getMessage(12, a) and then getMessage(15, b).
     */
    protected void handleIntent(Intent intent) {
        ContentUris.parseId(intent.getData());
        if (intent.getAction()
                .equals("com.zenmevia.android.lib.NOTIFICATION_MARK_AS_READ")) {
            // extract ids of messages that need to be updated
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                long[] message_ids = bundle.getLongArray("message_ids");
                int[] message_types = bundle.getIntArray("message_type");
                if (logger.isDebugEnabled()) {
                    logger.debug("Mark as read notification action");
                }

                for (int i = 0; i < message_ids.length; i++) {
                    SmsMmsMessage message = MessageManager.getMessage(this, message_ids[i], message_types[i]);
                    // Ids that no longer resolve to a message are skipped without error, and the
                    // remaining ids are still processed.
                    if (message != null) {
                        message.setRead(true);
                        // update database entry and notify message
                        // listeners
                        MessageManager.setMessageRead(this, message);
                        if (logger.isDebugEnabled()) {
                            logger.debug("set message read: " + message_ids[i]);
                        }
                    }
                }

                // update list if user is in inbox activity

                Intent inboxUpdate = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
                // Restricting the broadcast to this app's package means only the app's own
                // receivers get the list update.
                inboxUpdate.setPackage(getPackageName());
                sendBroadcast(inboxUpdate);

                // update/clear notification
                MessageNotification.updateNotification(this, false, true);

            }
        } else if (intent.getAction()
                .equals("com.zenmevia.android.lib.NOTIFICATION_DELETE_MESSAGE")) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                long[] message_ids = bundle.getLongArray("message_ids");
                int[] message_types = bundle.getIntArray("message_type");

                for (int i = 0; i < message_ids.length; i++) {
                    SmsMmsMessage message = MessageManager.getMessage(this, message_ids[i], message_types[i]);
                    // A message that could not be loaded is not deleted, but the list broadcast
                    // and notification refresh below still run.
                    if (message != null) {
                        MessageManager.deleteMessage(this, message, true);
                        if (logger.isDebugEnabled()) {
                            logger.debug("deleted message: " + message_ids[i]);
                        }
                    }
                }

                // update list if user is in inbox activity

                Intent inboxUpdate = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
                inboxUpdate.setPackage(getPackageName());
                sendBroadcast(inboxUpdate);

                // update/clear notification
                MessageNotification.updateNotification(this, false, true);

            }
        } else if (intent.getAction()
                .equals("com.zenmevia.android.lib.NOTIFICATION_REPLY_MESSAGE")) {
            // extract ids of messages that need to be updated
            Bundle resultBundle = intent.getBundleExtra("extra_remote_input");
            // Without remote input or reply text, or when no given message can be loaded, nothing
            // is sent and only the system dialogs are closed.
            if (resultBundle != null) {
                Bundle bundle = intent.getExtras();
                // The reply text comes from the remote input bundle, not from the intent's
                // top-level extras.
                CharSequence message = resultBundle.getCharSequence("extra_voice_reply");
                SmsMmsMessage attachedMessage = null;
                long[] message_ids = bundle.getLongArray("message_ids");
                int[] message_types = bundle.getIntArray("message_type");
                ArrayList<SmsMmsMessage> originalMessages = new ArrayList<SmsMmsMessage>();

                // Every message that loads is kept for marking as read, and the first one that
                // loads becomes the reply target. With ids {7, 9} where 7 no longer exists, the
                // reply goes to the sender of 9.
                for (int i = 0; i < message_ids.length; i++) {
                    SmsMmsMessage m = MessageManager.getMessage(this, message_ids[i], message_types[i]);
                    if (m != null) {
                        originalMessages.add(m);
                        if (attachedMessage == null) {
                            attachedMessage = m;
                        }
                    }
                }

                if (attachedMessage != null && message != null) {

                    // An MMS whose details are not in memory yet has them loaded before its
                    // address is used below.
                    if (attachedMessage.isTypeMms() && !attachedMessage.isMmsDetailsLoaded()) {
                        MessageManager.loadMmsDetails(this, attachedMessage);
                    }

                    // send the reply text to the sender of the first message
                    Intent sendNotification = new Intent(this, HeadlessMessageSendService.class);

                    // Sending is handed to HeadlessMessageSendService as a respond-via-message
                    // request: the recipient goes in the sms: data URI and the text in EXTRA_TEXT.
                    sendNotification.setAction("android.intent.action.RESPOND_VIA_MESSAGE");
                    // message is not null here, because a reply with no text is not sent.
                    sendNotification.putExtra(Intent.EXTRA_TEXT, message.toString());
                    sendNotification.setData(Uri.parse("sms:" + attachedMessage.getAddress()));
                    startService(sendNotification);

                    // on API >= 28 update the notification right away
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On API 28 and above the notification is refreshed both here and after
                        // the messages are marked read. Below 28 it is refreshed only once, at the
                        // end.
                        MessageNotification.updateNotification(this, false, true);
                    }

                    // update list if user is in inbox activity
                    Intent inboxUpdate = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
                    inboxUpdate.setPackage(getPackageName());
                    sendBroadcast(inboxUpdate);

                    // All messages that loaded are marked read, not only the one that was replied
                    // to.
                    for (SmsMmsMessage original : originalMessages) {
                        // update original message as read
                        original.setRead(true);
                        // update database entry and notify message
                        // listeners
                        MessageManager.setMessageRead(this, original);
                        if (logger.isDebugEnabled()) {
                            logger.debug("set message read: " + original.getId());
                        }
                    }

                    // update/clear notification
                    MessageNotification.updateNotification(this, false, true);

                    // Returning here skips the close-system-dialogs broadcast, which only runs
                    // when no reply was sent.
                    return;
                }
            }

            sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

        } else if (intent.getAction()
                .equals("com.zenmevia.android.lib.NOTIFICATION_MARK_AS_SEEN")) {
            // Unlike the other actions, mark-as-seen sends no list broadcast and does not refresh
            // the notification; it only updates each message that loads.
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                long[] message_ids = bundle.getLongArray("message_ids");
                int[] message_types = bundle.getIntArray("message_type");
                if (logger.isDebugEnabled()) {
                    logger.debug("mark as seen notification action");
                }

                for (int i = 0; i < message_ids.length; i++) {
                    SmsMmsMessage message = MessageManager.getMessage(this, message_ids[i], message_types[i]);
                    if (message != null) {
                        // update database entry and notify message
                        // listeners
                        MessageManager.setMessageSeen(this, message);
                        if (logger.isDebugEnabled()) {
                            logger.debug("set message seen: " + message_ids[i]);
                        }
                    }
                }
            }
        }
    }

}
