/*
 * Uploads pending multimedia attachments in a queued background job and retries failures through
 * an alarm. start and cancelMessage enqueue work under one job id, and onHandleWork either deletes
 * a canceled message's attachment or walks every pending attachment. For each pending attachment,
 * it makes sure a key exists, uploads, and for MMS with cloud services on, writes the key into the
 * synced message and marks the attachment complete. A finally block then deletes canceled uploads
 * or schedules a retry with doubling delay, showing a failure notification for non-MMS
 * attachments. The static canceledUploads list is shared between the enqueue side and the worker.
 */
package com.zenmevia.android.lib.messaging.attachment;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.dagger.DaggerJobIntentService;
import com.zenmevia.android.lib.manager.AttachmentManager;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaUpload;
import com.zenmevia.android.lib.util.MessageSyncUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressLint("NewApi")
public class AttachmentUploadService extends DaggerJobIntentService {
    private static Logger logger = Logger.getLogger(AttachmentUploadService.class);

    /**
     * Holds message ids whose upload was canceled, as Long values compared by equals.
     * cancelMessage adds to it, and onHandleWork reads it before appending an MMS attachment and
     * again in the finally block.
     */
    public static final List<Long> canceledUploads = new ArrayList<>();

    /**
     * These four fields are set by the inject adapter's injectMembers before any work is handled.
     */
    @javax.inject.Inject
    AccountPreferences accountPreferences;

    @javax.inject.Inject
    AttachmentManager attachmentManager;

    @javax.inject.Inject
    Context context;

    @javax.inject.Inject
    SyncManager syncManager;

    public static void start(Context context) {
        // JobIntentService expects the same job id for every enqueue of one service class, so
        // cancelMessage uses 3451 too.
        JobIntentService.enqueueWork(context, AttachmentUploadService.class, 3451,
                new Intent(context, AttachmentUploadService.class));
    }

    /**
     * Stops the upload of the message; its attachment is deleted on the upload worker.
     */
    public static void cancelMessage(Context context, long messageId) {
        // The check keeps an id from being listed twice when a message is canceled more than once.
        if (!canceledUploads.contains(messageId)) {
            canceledUploads.add(messageId);
        }

        Intent intent = new Intent(context, AttachmentUploadService.class);
        intent.putExtra("cancelMessageId", messageId);
        enqueueWork(context, AttachmentUploadService.class, 3451, intent);
    }

    /**
     * Sends the message whose attachment could not be uploaded again, through the given carrier;
     * the send manager uploads what is left before it sends.
     */
    public static void sendMultimediaMessageUI(Context context, long messageId, int carrier) {
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction("com.zenmevia.android.lib.RESEND_MESSAGES");
        intent.putExtra(MessageSendService.INTENT_EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(MessageSendService.INTENT_EXTRA_CARRIER_ID, carrier);
        DaggerForegroundService.startForegroundService(context, intent, 0L);
    }

    /**
     * The retry alarm starts the service directly. From Android 8 on JobIntentService ignores such a
     * start, so its work is queued as start() queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            start(this);
            // On Android 8 and later, stopSelf ends the direct start since the work is already
            // queued, and START_NOT_STICKY keeps the system from restarting it. Earlier versions
            // take the normal JobIntentService path.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent.hasExtra("cancelMessageId")) {
            // If the extra is missing, the default is -1. A zero or negative id skips the delete,
            // but the reload broadcast below is still sent.
            long cancelMessageId = intent.getLongExtra("cancelMessageId", -1);

            if (cancelMessageId > 0) {
                attachmentManager.deleteAttachment(context, cancelMessageId);
            }

            Intent reloadIntent = new Intent("com.zenmevia.android.lib.MESSAGE_LIST_RELOAD");
            // Setting the package limits the reload broadcast to receivers in this app.
            reloadIntent.setPackage(getPackageName());
            sendBroadcast(reloadIntent);
        } else {
            List<MultimediaAttachment> pendingMessages = MultimediaAttachment.getPendingMessages(context);

            for (MultimediaAttachment attachment : pendingMessages) {
                int uploadResult = 0;
                List<MultimediaAttachmentPart> parts = null;

                try {
                    // The parts are loaded before the upload so the finally block can reset them
                    // on an expired key. If this call throws, parts stays null and the reset is
                    // skipped.
                    parts = MultimediaAttachmentPart.list(context, attachment.getId());

                    // create attachment key
                    if (attachment.getAttachmentKey() == null) {
                        if (!attachmentManager.createAttachmentKey(context, attachment)) {
                            // continue still runs the finally block. With uploadResult at 0, an
                            // attachment that is not complete goes on to retry scheduling.
                            continue;
                        }
                    }

                    uploadResult = attachmentManager.uploadMultimediaAttachment(context, attachment);

                    if (uploadResult == 0) {
                        // Only an MMS attachment whose message was not canceled is appended to its
                        // message, and only when cloud services are on.
                        if (!canceledUploads.contains(attachment.getMessageId()) && attachment.getType() == MultimediaAttachment.Type.MMS) {
                            if (accountPreferences.useCloudServices()) {
                                // append attachment part to message
                                MessageSyncEntry mmsMessageEntry = MessageSyncUtil.getMessage(context, attachment.getMessageId(), 1);

                                // A missing entry leaves the attachment incomplete. The finally
                                // block then schedules a retry even though the upload returned 0.
                                if (mmsMessageEntry != null) {
                                    mmsMessageEntry.setBody(MultimediaAttachment.appendAttachment(mmsMessageEntry.getBody(), attachment.getAttachmentKey()));
                                    mmsMessageEntry.setAttachmentId(0);

                                    MessageSyncUtil.updateMessageSyncEntry(context, mmsMessageEntry, false, true);

                                    // mms modified in db - trigger sync
                                    attachment.setComplete(true);
                                    // Marking the attachment complete here lets the finally block
                                    // skip retry scheduling when uploadResult is 0.
                                    attachment.save(context);

                                    syncManager.startMessageSync();
                                }
                            }
                        }
                    }
                } finally {
                    // check if upload has been canceled
                    if (canceledUploads.contains(attachment.getMessageId())) {
                        // upload was canceled - delete
                        attachmentManager.deleteAttachment(context, attachment.getMessageId());
                    } else if (uploadResult > 0 || !attachment.isComplete()) {
                        // A result of 2 is the only one treated as an expired key. It clears the
                        // key, so the next run creates a new one, and it resets the uploaded
                        // parts.
                        boolean keyExpired = uploadResult == 2;

                        // handle expired key
                        if (keyExpired) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("attachment key expired - resetting attachment - old key: " + attachment.getAttachmentKey());
                            }

                            // key expired - reset everything
                            attachment.setAttachmentKey(null);

                            // set parts to not uploaded
                            if (parts != null) {
                                for (MultimediaAttachmentPart part : parts) {
                                    // Only parts with a positive part id are reset and saved. The
                                    // others are left as they are.
                                    if (part.getPartId() > 0) {
                                        part.setPartId(0);
                                        part.setUploaded(false);
                                        part.setComplete(false);
                                        part.setUploadId(0);
                                        part.setErrorCode(0);
                                        part.save(context);
                                    }
                                }
                            }
                        }

                        // sending failed
                        // schedule for retry
                        attachment.setRetryOn(System.currentTimeMillis() + (5 * 60 * 1000 * (long)Math.pow(2, attachment.getRetryCount())));
                        // The delay is computed before the count is raised, so the first retry
                        // waits 5 * 2^0 = 5 minutes and the fourth waits 5 * 2^3 = 40 minutes.
                        attachment.setRetryCount(attachment.getRetryCount() + 1);

                        // sending failed
                        // show error notification (max 4 send retries)
                        if ((uploadResult > 0 || attachment.getRetryCount() > 4)
                                && attachment.getType() != MultimediaAttachment.Type.MMS) {
                            // A non-MMS attachment fails at once on any positive result, or once
                            // the count passes 4. For example, a count of 4 becomes 5 on this
                            // pass, so the attachment is finalized with this error code. Marking
                            // it complete stops any alarm below.
                            attachment.setErrorCode(99998);
                            attachment.setComplete(true);
                            attachment.save(context);

                            SmsMmsMessage message = MessageManager.getMessage(context, attachment.getMessageId(), 0);

                            // show notification
                            if (message != null) {
                                MessageNotification.showAttachmentSendingFailedNotification(context, message.getThreadId(), message.getId());

                                // broadcast message sent to trigger failed state changed
                                Intent sentIntent = new Intent("com.zenmevia.android.lib.MESSAGE_SENT");
                                sentIntent.putExtra("thread_id", message.getThreadId());
                                sentIntent.setPackage(context.getPackageName());
                                // The broadcast is ordered and limited to this app's package. It
                                // carries the thread id so receivers can refresh that thread's
                                // failed state.
                                context.sendOrderedBroadcast(sentIntent, null);
                            }
                        } else {
                            // give up after 11 retries
                            if (attachment.getRetryCount() > 11) {
                                // MMS attachments give up when the count passes 11. For example,
                                // at a count of 11 the delay computed is 5 * 2048 = 10240 minutes,
                                // the count becomes 12, and the attachment is marked complete, so
                                // no alarm is set.
                                attachment.setComplete(true);
                            }

                            attachment.save(context);
                        }

                        if (!attachment.isComplete()) {
                            // retry later
                            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);

                            // The pending intent wraps the intent being handled with request code
                            // 0, so every attachment in this loop yields an equal PendingIntent.
                            // Each set call replaces the previous alarm, so the last attachment
                            // processed decides when onStartCommand runs again.
                            PendingIntent alarmPendingIntent = PendingIntent.getService(context, 0, intent, 0);

                            alarmMgr.set(AlarmManager.RTC_WAKEUP, attachment.getRetryOn(), alarmPendingIntent);
                        }
                    }
                }
            }

            if (pendingMessages.size() > 0) {
                // Expired upload records are cleared only after a run that found at least one
                // pending attachment.
                MultimediaUpload.clearExpired(context);
            }
        }
    }
}
