/*
 * Keeps an outbox of outgoing messages and moves each entry from queued to sent or failed.
 * queueMessage and processMessage create store messages and sync entries, and createOutboxEntry
 * adds an outbox row for each. scheduleService and processQueue pick the rows that are due and
 * hand them to sendMessage, which sends by carrier over the SIM, MMS, group or user endpoints, the
 * SMS endpoint, or a connector broadcast. Asynchronous results come back through the
 * handleSendResponse* methods. On success these update the store message or the sync entry and
 * delete the row; on failure handleError either reschedules the row with backoff or marks the
 * message failed. The rows' sending flag, retry count and send date are the shared state, together
 * with a single alarm and the Samsung throttling flag.
 */
package com.zenmevia.android.lib.manager.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.AttachmentManager;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageDeliveryReceiver;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.MessageSendReceiver;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.SendMmsMessageReceiver;
import com.zenmevia.android.lib.messaging.SendSmsMessageReceiver;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;
import com.zenmevia.android.lib.messaging.transaction.HttpUtils;
import com.zenmevia.android.lib.messaging.transaction.TransactionConnectivityHandler;
import com.zenmevia.android.lib.messaging.transaction.TransactionSettings;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.net.api.SmsEndpoint;
import com.zenmevia.android.lib.net.api.UserMessageSendEndpoint;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.provider.MmsPduProvider;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.lib.util.CompatUtil;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MmsConverter;
import com.zenmevia.android.lib.util.MmsFailureReportUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.lib.util.RingtoneUtil;
import com.zenmevia.android.lib.util.SmsUsageUtil;
import com.zenmevia.android.lib.util.SystemUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderData;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;
import com.zenmevia.api.domain.group.GroupCreateResponse;
import com.zenmevia.api.domain.group.GroupSendMessageResponse;
import com.zenmevia.api.domain.sms.SmsSendAck;
import com.zenmevia.api.domain.sms.SmsSendResponse;
import com.zenmevia.api.domain.userMessage.UserMessageSendResponse;

import de.ub0r.android.websms.connector.common.ConnectorCommand;
import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class DefaultSendManager implements SendManager {

    // 5s, 15s, 1m, 4m50s, 15m, 15m, 15m, 15m, 15m
    private static final int[] RESEND_MESSAGES_INTERVALS = new int[]
        { 5*1000, 15*1000, 60*1000, 5*60*1000 - 10*1000, 15*60*1000, 15*60*1000, 15*60*1000, 15*60*1000, 15*60*1000 };

    private static Logger logger = Logger.getLogger(DefaultSendManager.class);

    @Inject
    Context context;

    @Inject
    AccountPreferences accountPreferences;

    @Inject
    MessageOutboxDao outboxDb;

    @Inject
    AttachmentManager attachmentManager;

    @Inject
    SyncManager syncManager;

    /**
     * Set to true by sendSimMessage after a SIM dispatch succeeds, and cleared at the start of
     * handleSendResponseSim. On Samsung devices the next SIM send polls this flag and waits up to
     * 30 seconds for the previous send's result first.
     */
    private boolean samsungSimThrottling;

    /**
     * Decides between giving up and retrying. Giving up marks the message with status 79, either
     * on the store message or on the sync entry, and deletes the outbox row. Retrying clears the
     * sending flag, raises the retry count and moves the send date out using
     * RESEND_MESSAGES_INTERVALS.
     */
    private void handleError(MessageOutbox outbox, int errorCode) {
        int retryCount = outbox.getRetryCount();
        long now = System.currentTimeMillis();

        // A row is given up once it has waited more than one hour (3,600,000 ms) since its queue
        // date, whatever the code. Codes 101, 202 and 200 end it at once. For example, code 99 at
        // queue date plus 10 minutes is retried, but code 99 at queue date plus 61 minutes is
        // final.
        if (now - outbox.getQueueDate() > 3600000L
                || errorCode == 101 || errorCode == 202 || errorCode == 200) {
            // reached max. retry timeout or a final error
            // update messages sync entry/ store message
            MessageSyncEntry messageEntry = MessageSyncUtil.getMessage(context, outbox.getMessageSyncId());
            if (messageEntry != null) {
                // The store message is only changed when the entry is linked to one (id > 0) and
                // the app is the default SMS app. Otherwise only the sync entry carries the failed
                // status.
                if (messageEntry.getStoreMessageId() > 0 && App.isDefaultSmsApp(context, false)) {
                    SmsMmsMessage message = MessageManager.getMessage(context, messageEntry.getStoreMessageId(), outbox.getType());
                    if (message != null) {
                        MessageNotification.showOutboxSendingFailedNotification(context, message.getThreadId(), message);

                        message.setDeliveryStatus(79);

                        MessageManager.updateMessage(context, message);

                        Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_LIST_UPDATE");
                        intent.putExtra("thread_id", message.getThreadId());
                        intent.setPackage(context.getPackageName());
                        // The broadcast is limited to this package and carries the thread id, so
                        // the list for that thread can refresh.
                        context.sendOrderedBroadcast(intent, null);
                    }
                } else {
                    messageEntry.setStatus(79);

                    MessageSyncUtil.updateMessageSyncEntry(context, messageEntry, true, true);
                }
            }

            // Deleting the row stops processQueue and scheduleService from picking the message up
            // again.
            outboxDb.delete(outbox.getId());
        } else {
            // Clearing the sending flag lets processQueue and scheduleService treat the row as
            // pending again.
            outbox.setSending(false);
            outbox.setRetryCount(retryCount + 1);
            // The retry count before the increment picks the delay, and it is capped at the last
            // index. For example, retryCount 0 gives now + 5,000 ms and retryCount 3 gives now +
            // 290,000 ms. Any retryCount of 8 or more gives now + 900,000 ms.
            outbox.setSendDate(now + RESEND_MESSAGES_INTERVALS[Math.min(retryCount, RESEND_MESSAGES_INTERVALS.length-1)]);
            outbox.setErrorCode(errorCode);

            outboxDb.update(outbox);

            // something might have changed - update service
            scheduleService(false);

            // Unlike the failure path, this reload broadcast carries no thread id and is not
            // ordered.
            Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_LIST_RELOAD");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * The message_id extra is left out when messageId is 0 or less, so receivers only get the
     * thread id in that case.
     */
    protected void broadcastMessageSent(long threadId, long messageId) {
        Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_SENT");
        intent.putExtra("thread_id", threadId);
        if (messageId > 0) {
            intent.putExtra("message_id", messageId);
        }
        intent.setPackage(context.getPackageName());
        context.sendOrderedBroadcast(intent, null);
    }

    @Override
    public boolean createOutboxEntry(MessageSyncEntry message, boolean remote,
            boolean update, boolean retry, Long sendDate) {
        // The public overload never attaches a key and never asks for an attachment upload.
        return createOutboxEntry(message, null, false, remote, update, retry, sendDate);
    }

    /**
     * Every locally created outgoing message starts with type 0, folder 2, delivery status 47 and
     * read set to true. The MMS path in processMessage later changes the type to 1.
     */
    protected SmsMmsMessage createSmsMmsMessage(long threadId, String body, long date) {
        SmsMmsMessage msg = new SmsMmsMessage();

        msg.setType(0);
        msg.setFolder(2);
        msg.setDeliveryStatus(47);
        msg.setThreadId(threadId);
        msg.setBody(body);
        msg.setDate(date);
        msg.setRead(true);

        return msg;
    }

    /**
     * Shared result path for sendFriendsMessage and sendMysmsMessage. errorCode 0 means success,
     * and any other code goes to handleError. origin becomes the new delivery status or sync
     * status. dateSent is the scheduled send time the caller passed, or null.
     */
    protected void handleSendResponseApi(MessageOutbox outbox, int errorCode, int messageId, long messageDate, int origin, Date dateSent) {
        MessageSyncEntry message = MessageSyncUtil.getMessage(context, outbox.getMessageSyncId());

        if (errorCode == 0) {
            // The toast is skipped only for a send date that is still in the future. The ringtone
            // and vibration below run on every success.
            if (dateSent == null || dateSent.getTime() < System.currentTimeMillis()) {
                showToastSuccess();
            }
            playRingToneSuccess();

            if (accountPreferences.isNotificationVibrateSendingConfirmation()) {
                RingtoneUtil.vibrate(context, accountPreferences);
            }

            // The outbox row is deleted before the message is updated. So a failure while updating
            // cannot cause the same message to be sent again.
            outboxDb.delete(outbox.getId());

            if (message != null) {
                if (message.getStoreMessageId() > 0 && App.isDefaultSmsApp(context, false)) {
                    SmsMmsMessage msg = MessageManager.getMessage(context, message.getStoreMessageId(), outbox.getType());
                    if (msg != null) {
                        msg.setFolder(2);
                        msg.setDate(messageDate);
                        msg.setDeliveryStatus(origin);

                        MessageManager.updateMessage(context, msg, false);

                        // Records the message id returned by the API on the sync entry.
                        MessageSyncUtil.setMessageSynced(context, message.getId(), messageId);

                        broadcastMessageSent(msg.getThreadId(), msg.getId());
                    }
                } else {
                    message.setFolder(2);
                    message.setMessageDate(messageDate);
                    // A scheduled send keeps its date in dateStatus. An immediate send clears it.
                    if (dateSent != null) {
                        message.setDateStatus(dateSent.getTime());
                    } else {
                        message.setDateStatus(null);
                    }
                    message.setStatus(origin);

                    MessageSyncUtil.updateMessageSyncEntry(context, message, true, true);
                }
            }
            CrmMessageDialog.checkCrmEvent(context, 1);
        } else {
            // Any non-zero API error code goes through the retry rules of handleError.
            handleError(outbox, errorCode);
        }
    }

    /**
     * Despite the parameter name, the row is found by message sync id. Both callers in
     * sendConnectorMessage pass outbox.getMessageSyncId(). Result 0 is success. Any other value,
     * such as the -1 used below, is not one of handleError's final codes, so it is retried until
     * the one-hour limit.
     */
    @Override
    public void handleSendResponseConnector(long outboxId, int result) {
        // An unknown id returns quietly. This happens when the row was already deleted, for
        // example by an earlier response.
        MessageOutbox outbox = outboxDb.getOutboxFromMessageSyncId(outboxId);
        if (outbox == null) {
            return;
        } else if (result == 0) {
            showToastSuccess();
            playRingToneSuccess();

            if (accountPreferences.isNotificationVibrateSendingConfirmation()) {
                RingtoneUtil.vibrate(context, accountPreferences);
            }

            outboxDb.delete(outbox.getId());

            MessageSyncEntry message = MessageSyncUtil.getMessage(context, outbox.getMessageSyncId());
            if (message != null) {
                if (message.getStoreMessageId() > 0 && App.isDefaultSmsApp(context, false)) {
                    SmsMmsMessage msg = MessageManager.getMessage(context, message.getStoreMessageId(), outbox.getType());
                    if (msg != null) {
                        // A message that had a scheduled date is re-dated to now and its date-sent
                        // is cleared, so it sorts as sent at this moment.
                        if (message.getDateStatus() != null) {
                            msg.setDate(System.currentTimeMillis());
                            msg.setDateSent(0L);
                        }
                        msg.setDeliveryStatus(-1);

                        MessageManager.updateMessage(context, msg, false);

                        // Copies the changed store message state back onto the linked sync entry.
                        MessageSyncUtil.setMessageUpdated(context, message, msg, false, true);

                        broadcastMessageSent(msg.getThreadId(), msg.getId());
                    }
                } else {
                    message.setStatus(-1);
                    if (message.getDateStatus() != null) {
                        message.setMessageDate(System.currentTimeMillis());
                        message.setDateStatus(null);
                    }

                    MessageSyncUtil.updateMessageSyncEntry(context, message, true, true);
                }
            }
            CrmMessageDialog.checkCrmEvent(context, 1);
        } else {
            handleError(outbox, result);
        }
    }

    /**
     * The row is again looked up by message sync id. This matches sendMmsMessage, which writes the
     * PDU file under the sync entry's id. status 0 is success. Any other status, together with
     * transactionState, decides the error code.
     */
    @Override
    public void handleSendResponseMms(long outboxId, String messageId, int status, int transactionState) {
        MessageOutbox outbox = outboxDb.getOutboxFromMessageSyncId(outboxId);
        if (outbox == null) {
            return;
        }

        if (status == 0) {
            showToastSuccess();
            playRingToneSuccess();

            if (accountPreferences.isNotificationVibrateSendingConfirmation()) {
                RingtoneUtil.vibrate(context, accountPreferences);
            }

            // Usage is logged as one MMS, with category 3 for remote rows and 2 for local ones.
            SmsUsageUtil.insert(outbox.isRemote() ? 3 : 2, 1);

            outboxDb.delete(outbox.getId());

            // Removes the PDU file that the API path of sendMmsMessage wrote before sending.
            MmsPduProvider.deletePduFile(context, outboxId);

            try {
                MessageSyncEntry message = MessageSyncUtil.getMessage(context, outbox.getMessageSyncId());
                if (message != null) {
                    SmsMmsMessage msg = null;
                    // An entry that is not yet linked to a store message is matched to the store
                    // MMS with the same MMS message id. The candidate is linked only if no other
                    // sync entry already owns it. Otherwise it is dropped so that another entry's
                    // message is not overwritten.
                    if (message.getStoreMessageId() == 0 && messageId != null) {
                        msg = MessageManager.searchMmsMessage(context, messageId);
                        if (msg != null && MessageSyncUtil.getMessage(context, msg) == null) {
                            MessageSyncUtil.linkMessage(context, message, msg);
                        } else {
                            msg = null;
                        }
                    }

                    // The check runs again after the possible link, so a match just found can take
                    // the store-message branch.
                    if (message.getStoreMessageId() > 0 && App.isDefaultSmsApp(context, false)) {
                        if (msg == null) {
                            // The type comes from the sync entry here, whereas the SMS and
                            // connector paths use the outbox row's type.
                            msg = MessageManager.getMessage(context, message.getStoreMessageId(), message.getStoreType());
                        }
                        if (msg != null) {
                            if (message.getDateStatus() != null) {
                                msg.setDate(System.currentTimeMillis());
                                msg.setDateSent(0L);
                            }
                            if (accountPreferences.isMmsDeliveryReportEnabled()) {
                                // With MMS delivery reports on, status 32 is set so the message
                                // waits for a report. Otherwise -1 is set.
                                msg.setDeliveryStatus(32);
                            } else {
                                msg.setDeliveryStatus(-1);
                            }
                            msg.setFolder(2);
                            msg.setMmsMessageId(messageId);

                            MessageManager.updateMessage(context, msg, false);

                            MessageSyncUtil.setMessageUpdated(context, message, msg, false, true);

                            broadcastMessageSent(msg.getThreadId(), msg.getId());
                        }
                    } else {
                        if (accountPreferences.isMmsDeliveryReportEnabled()) {
                            message.setStatus(32);
                        } else {
                            message.setStatus(-1);
                        }
                        if (message.getDateStatus() != null) {
                            message.setMessageDate(System.currentTimeMillis());
                            message.setDateStatus(null);
                        }
                        message.setMmsMessageId(messageId);

                        MessageSyncUtil.updateMessageSyncEntry(context, message, true, true);

                        // A cloud sync is started only when the change was written to the sync
                        // entry. The store-message branch does not start one.
                        if (accountPreferences.useCloudServices()) {
                            syncManager.startMessageSync();
                        }
                    }
                }
            } finally {
                // Unlock runs even when no entry is found or an update throws, because this method
                // never takes the lock itself.
                MessageSyncAction.unlock();
            }
        } else {
            int errorCode = status;
            // Any transaction state from 224 to 255 becomes error 200, which handleError treats as
            // final. For example, state 230 fails the message at once, while state 100 keeps the
            // raw status and may be retried.
            if (transactionState >= 224 && transactionState <= 255) {
                errorCode = 200;
            }

            handleError(outbox, errorCode);

            // The failure report carries only the transaction state as text, with no settings or
            // network info.
            MmsFailureReportUtil.reportFailedMmsTransaction(context, false, null, null, null, Integer.toString(transactionState));
        }
    }

    /**
     * The row is looked up directly by outbox id, unlike the MMS and connector handlers. result 0
     * is success. parts is the number of SMS parts the message was split into, and it is logged as
     * usage.
     */
    @Override
    public void handleSendResponseSim(long outboxId, int result, int parts) {
        // The flag is cleared before the row lookup. So a Samsung send waiting in sendSimMessage
        // is released even when the row is already gone.
        samsungSimThrottling = false;

        MessageOutbox outbox = outboxDb.get(outboxId);
        if (outbox == null) {
            return;
        }

        if (result == 0) {
            // Waits up to 3,000 ms for the sync lock. The work goes ahead even if the lock was not
            // obtained, but unlock runs only when it was.
            boolean locked = MessageSyncAction.lock(DefaultSendManager.class.getSimpleName(), 3000L);

            outboxDb.delete(outbox.getId());

            try {
                MessageSyncEntry message = MessageSyncUtil.getMessage(context, outbox.getMessageSyncId());
                if (message != null) {
                    SmsMmsMessage msg = null;
                    // An unlinked entry is matched to a store SMS with the same address and body
                    // from the last hour before now. The first candidate that no sync entry owns
                    // is linked, and the search stops there.
                    if (message.getStoreMessageId() == 0) {
                        List<SmsMmsMessage> messages = MessageManager.searchSmsMessage(context, message.getAddress(), message.getBody(), System.currentTimeMillis(), false, 3600000);
                        for (SmsMmsMessage candidate: messages) {
                            if (MessageSyncUtil.getMessage(context, candidate) == null) {
                                msg = candidate;

                                MessageSyncUtil.linkMessage(context, message, msg);

                                break;
                            }
                        }
                    }

                    if (message.getStoreMessageId() > 0 && App.isDefaultSmsApp(context, false)) {
                        if (msg == null) {
                            msg = MessageManager.getMessage(context, message.getStoreMessageId(), outbox.getType());
                        }
                        if (msg != null) {
                            // With delivery reports on, status 32 is set so the message waits for
                            // a delivery result. Otherwise -1 is set.
                            if (accountPreferences.isDeliveryReportEnabled()) {
                                msg.setDeliveryStatus(32);
                            } else {
                                msg.setDeliveryStatus(-1);
                            }
                            if (message.getDateStatus() != null) {
                                msg.setDate(System.currentTimeMillis());
                                msg.setDateSent(0L);
                            }

                            MessageManager.updateMessage(context, msg, false);

                            MessageSyncUtil.setMessageUpdated(context, message, msg, false, true);

                            broadcastMessageSent(msg.getThreadId(), msg.getId());
                        }
                    } else {
                        if (parts > 1 && message.getStoreMessageId() <= 0) {
                            // multipart message without a stored message: delete the sync entry
                            MessageSyncUtil.setMessageDeleted(context, message, false, false);
                        } else {
                            if (accountPreferences.isDeliveryReportEnabled()) {
                                message.setStatus(32);
                            } else {
                                message.setStatus(-1);
                            }
                            if (message.getDateStatus() != null) {
                                message.setMessageDate(System.currentTimeMillis());
                                message.setDateStatus(null);
                            }

                            MessageSyncUtil.updateMessageSyncEntry(context, message, true, true);
                        }

                        if (accountPreferences.useCloudServices()) {
                            syncManager.startMessageSync();
                        }
                    }
                }
            } finally {
                if (locked) {
                    MessageSyncAction.unlock();
                }
            }
            CrmMessageDialog.checkCrmEvent(context, 1);

            // Feedback runs after the lock is released, so the toast and ringtone do not delay
            // other sync work.
            showToastSuccess();
            playRingToneSuccess();

            if (accountPreferences.isNotificationVibrateSendingConfirmation()) {
                RingtoneUtil.vibrate(context, accountPreferences);
            }

            // Usage is logged per SMS part, with category 1 for remote rows and 0 for local ones.
            SmsUsageUtil.insert(outbox.isRemote() ? 1 : 0, parts);
        } else {
            // The code that came back from the send is passed on unchanged, so only 101, 202 and
            // 200 end the message at once.
            handleError(outbox, result);
        }
    }

    protected void playRingToneSuccess() {
        String uri = accountPreferences.getNotificationSoundSending();
        RingtoneUtil.playRingtone(context, uri, accountPreferences);
    }

    protected void processMessage(MessageOutbox outbox, MessageSyncEntry message) {
        // Rows flagged for upload send their attachment first. Both failure checks call
        // handleError with code 0, which retries the upload until the one-hour limit.
        if (outbox.isUploadAttachment()) {
            MultimediaAttachment attachment = MultimediaAttachment.getAttachment(context, outbox.getAttachmentKey());
            int result = attachmentManager.uploadMultimediaAttachment(context, attachment);
            if (result != 0) {
                handleError(outbox, 0);
                return;
            }

            // Plain SMS sent over a carrier other than MYSMS or FRIENDS must also pass
            // allowMsisdns for the recipient. MMS skips this check.
            if (outbox.getCarrier() != SmsConnectorOrderDb.StaticConnector.MYSMS.carrierId &&
                    outbox.getCarrier() != SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId &&
                    !message.isMms() && !attachmentManager.allowMsisdns(attachment, message.getAddress())) {
                handleError(outbox, 0);
                return;
            }

            // The flag is cleared and saved before sending, so a later retry does not upload the
            // attachment again.
            outbox.setUploadAttachment(false);
            outboxDb.update(outbox);

            MessageSyncUtil.updateMessageSyncEntry(context, message, false, true);

            // The ordered update broadcast with the thread id lets the list show the message body
            // after the upload.
            Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_LIST_UPDATE");
            intent.putExtra("thread_id", message.getThreadId());
            intent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(intent, null);
        }

        // Both rows that needed an upload and rows that did not end up here.
        sendMessage(outbox, message);
    }

    /**
     * Sends every due, non-sending outbox row right away and sets the alarm for the earliest row
     * that is still in the future. Without the SEND_SMS permission it returns at once, and nothing
     * is sent or rescheduled.
     */
    @Override
    public void processQueue() {
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        List<MessageOutbox> list = outboxDb.getPendingMessages();
        if (list == null) {
            return;
        }

        // Long.MAX_VALUE is used as a marker meaning no future row was seen. For example, rows due
        // at now + 5,000 and now + 60,000 leave end = now + 5,000.
        long end = Long.MAX_VALUE;

        for (Iterator<MessageOutbox> iter = list.iterator(); iter.hasNext();) {
            MessageOutbox entry = iter.next();

            MessageSyncEntry message;
            // Rows without a sync id are found through their store message id, with 0 as the
            // second argument.
            if (entry.getMessageSyncId() > 0) {
                message = MessageSyncUtil.getMessage(context, entry.getMessageSyncId());
            } else {
                message = MessageSyncUtil.getMessage(context, entry.getMessageId(), 0);
            }

            // remove entries whose message is missing or no longer pending
            if (message == null || message.getStatus() != 47) {
                outboxDb.delete(entry.getId());
            } else if (!entry.isSending()) {
                // FRIENDS rows are sent even when their date is in the future, because
                // sendFriendsMessage passes that date to the server, which then holds the message.
                if (entry.getSendDate() > System.currentTimeMillis() &&
                        entry.getCarrier() != SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId) {
                    end = Math.min(end, entry.getSendDate());
                } else {
                    processMessage(entry, message);
                }
            }
        }

        if (end < Long.MAX_VALUE) {
            startMessageSendService(end);
        }
    }

    @Override
    public boolean queueMessage(String body, Conversation conversation, int carrier, long date) {
        // With no listener, this overload always runs processMessage on the calling thread.
        return queueMessage(body, conversation, carrier, null, null, null, date);
    }

    /**
     * Puts a message back into the queue: its date becomes now and its status 47, both on the
     * store message and on its sync entry, and the failure notification is cleared. origin
     * replaces the entry's carrier. It returns false when the message is null or has no sync
     * entry.
     */
    @Override
    public boolean resendMessage(SmsMmsMessage message, int origin) {
        if (message != null) {
            MessageSyncEntry messageEntry = MessageSyncUtil.getMessage(context, message);
            if (messageEntry != null) {
                message.setDate(System.currentTimeMillis());
                message.setDeliveryStatus(47);

                MessageManager.updateMessage(context, message, false);

                MessageNotification.clearOutboxSendingFailedNotification(context, message);

                messageEntry.setStatus(47);
                messageEntry.setOrigin(origin);

                MessageSyncUtil.updateMessageSyncEntry(context, messageEntry, false, true);

                // update=true reuses a row that still exists for this entry, and retry=true resets
                // its retry count to 0. Either way the send date becomes the new message date.
                createOutboxEntry(messageEntry, false, true, true, message.getDate());

                // retry=true also pulls forward the backoff dates of other rows that have failed
                // before, so they go out now.
                scheduleService(true);

                if (logger.isInfoEnabled()) {
                    logger.debug("Resend message: " + message.getBody() + ", with id: " + message.getId());
                }

                return true;
            }
        }

        return false;
    }

    /**
     * retry=true moves every future row with a non-zero retry count to now and sets the alarm for
     * now. Scheduled rows with retry count 0 keep their date. retry=false starts the service at
     * once if any non-sending row is due, or is a FRIENDS row; otherwise it sets the alarm for the
     * earliest future date. With no pending rows, nothing is scheduled.
     */
    @Override
    public void scheduleService(boolean retry) {
        long now = System.currentTimeMillis();

        List<MessageOutbox> list = outboxDb.getPendingMessages();
        if (list == null || list.isEmpty()) {
            return;
        }

        if (retry) {
            for (Iterator<MessageOutbox> iter = list.iterator(); iter.hasNext();) {
                MessageOutbox message = iter.next();

                // For example, a row at now + 290,000 with retry count 3 is moved to now, while a
                // row scheduled for now + 600,000 with retry count 0 is not.
                if (message.getSendDate() > now && message.getRetryCount() != 0) {
                    message.setSendDate(now);
                    outboxDb.update(message);
                }
            }

            startMessageSendService(now);
        } else {
            long end = Long.MAX_VALUE;
            for (Iterator<MessageOutbox> iter = list.iterator(); iter.hasNext();) {
                MessageOutbox message = iter.next();

                if (message.isSending()) {
                    continue;
                } else if (message.getSendDate() > now &&
                        message.getCarrier() != SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId) {
                    end = Math.min(end, message.getSendDate());
                } else {
                    // The first due row is enough: the service processes the whole queue, so the
                    // loop returns.
                    startMessageSendService();
                    return;
                }
            }

            if (end < Long.MAX_VALUE) {
                startMessageSendService(end);
            }
        }
    }

    /**
     * Hands the message to the first connector in the cached order whose carrier id matches the
     * row. If there is no match, or its spec or sub-connector is missing, sent stays false and the
     * row goes through handleSendResponseConnector as a failure.
     */
    protected void sendConnectorMessage(final MessageOutbox outbox, MessageSyncEntry message) {
        List<SmsConnectorOrderData> connectors = SmsConnectorsCache.getConnectorOrderList();

        boolean sent = false;

        for (final SmsConnectorOrderData orderData: connectors) {
            if (orderData.getCarrierId() == outbox.getCarrier()) {
                ConnectorSpec connectorSpec = SmsConnectorsCache.getConnectorSpec(orderData.getPackageName());
                if (connectorSpec == null) {
                    break;
                }
                ConnectorSpec.SubConnectorSpec subConnectorSpec = connectorSpec.getSubConnector(orderData.getSmsConnector().getSubConnectorId());
                if (subConnectorSpec == null) {
                    break;
                }

                if (message != null && message.getAddress() != null) {
                    String msisdn = I18n.normalizeMsisdn(message.getAddress());
                    // The single recipient is written as "number <number>" using the normalized
                    // number both times.
                    String[] recipients = new String[] { String.format(Locale.US, "%s <%s>", msisdn, msisdn) };

                    String text = accountPreferences.getMsisdn();
                    // The command's sender field is a plus sign followed by the configured
                    // country's dial prefix. The account number goes in as the text argument.
                    String sender = "+" + ConfigCountries.getInstance().getDialPrefix();

                    ConnectorCommand command = ConnectorCommand.send(subConnectorSpec.getID(), sender,
                            text, recipients, message.getBody(), false);
                    // The sync entry's URI and the sentByMysms flag travel with the command, so
                    // the reply can be tied back to this message.
                    command.setMsgUris(new String[] { MessageSyncUtil.getUri(message).toString() } );
                    command.getBundle().putBoolean("sentByMysms", true);

                    Intent intent = command.setToIntent(null);
                    intent.setAction(connectorSpec.getPackage() + ".RUN_SEND");
                    connectorSpec.setToIntent(intent);
                    connectorSpec.addStatus((short) 16);

                    // The row is marked as sending before the broadcast, so processQueue and
                    // scheduleService skip it while the connector works.
                    outbox.setSending(true);
                    outboxDb.update(outbox);

                    context.sendOrderedBroadcast(intent, null, new BroadcastReceiver(){
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            int result = getResultCode();
                            // The final receiver reports failure for any result code other than
                            // -1. A result of -1 does nothing here.
                            if (result != -1){
                                handleSendResponseConnector(outbox.getMessageSyncId(), -1);
                            }
                        }
                    }, null, 0, null, null);
                }

                sent = true;

                break;
            }
        }

        if (!sent) {
            handleSendResponseConnector(outbox.getMessageSyncId(), -1);
        }
    }

    protected void sendFriendsMessage(final MessageOutbox outbox, MessageSyncEntry message) {
        // The sync lock is held across the blocking network call and the result handling.
        MessageSyncAction.lock(this.getClass().getSimpleName());
        try {
            Date dateSent = null;
            Date date = null;
            int messageId = 0;
            int resultCode = 0;
            int status = 47;

            if (App.getContactManager().isAddressGroupChat(message.getAddress())) {
                int groupId = App.getContactManager().getGroupId(message.getAddress());

                // A send date still in the future is passed to the server as the scheduled date.
                // Otherwise date stays null and the server sends at once.
                if (outbox.getSendDate() > System.currentTimeMillis()) {
                    date = new Date(outbox.getSendDate());
                }

                GroupSendMessageResponse response = GroupEndpoint.send(groupId, message.getBody(), accountPreferences.getDeviceId(), date);

                dateSent = response.getDateSent();
                messageId = response.getMessageId();
                resultCode = response.getErrorCode();
                // Group messages get status 47 when scheduled and -1 when sent now. Direct user
                // messages get 47 and 32 in the same cases.
                status = date == null ? -1 : 47;
            } else {
                long msisdn = I18n.normalizeMsisdnApi(message.getAddress());

                if (outbox.getSendDate() > System.currentTimeMillis()) {
                    date = new Date(outbox.getSendDate());
                }
                UserMessageSendResponse response = UserMessageSendEndpoint.send(msisdn, message.getBody(), false, accountPreferences.getDeviceId(), date);

                dateSent = response.getDateSent();
                messageId = response.getMessageId();
                resultCode = response.getErrorCode();
                status = date == null ? 32 : 47;
            }

            // The server's date is truncated to whole seconds. For example, 12,345 ms becomes
            // 12,000 ms. Without a server date, the local time is used.
            long messageDate = dateSent != null ? (dateSent.getTime() / 1000L) * 1000L : System.currentTimeMillis();

            // The scheduled date, not the server's dateSent, is passed as dateSent. So the toast
            // and dateStatus follow the schedule.
            handleSendResponseApi(outbox, resultCode, messageId, messageDate, status, date);
        } finally {
            MessageSyncAction.unlock();
        }
    }

    /**
     * The message's MMS flag is checked before the carrier, so MMS always goes through
     * sendMmsMessage whatever carrier the row names. Carriers other than the known static ones go
     * to the connector path.
     */
    protected void sendMessage(final MessageOutbox outbox, MessageSyncEntry message) {
        if (message.isMms()) {
            sendMmsMessage(outbox, message);
        } else if (outbox.getCarrier() == SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId) {
            SmsManager manager = SmsManager.getDefault();

            sendSimMessage(manager, outbox, message);
        } else if (outbox.getCarrier() == SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_2.carrierId) {
            // The second SIM is the first active subscription that is not the default SMS
            // subscription, and it is looked for only when more than one subscription is active.
            // Otherwise manager stays null and sendSimMessage fails the row with code 1.
            SmsManager manager = null;

            List<SubscriptionInfo> list = SubscriptionManager.from(App.getContext()).getActiveSubscriptionInfoList();
            if (list != null && list.size() > 1) {
                for (Iterator<SubscriptionInfo> iter = list.iterator(); iter.hasNext();) {
                    SubscriptionInfo info = iter.next();
                    if (info.getSubscriptionId() != SmsManager.getDefaultSmsSubscriptionId()) {
                        manager = SmsManager.getSmsManagerForSubscriptionId(info.getSubscriptionId());
                        break;
                    }
                }
            }

            sendSimMessage(manager, outbox, message);
        } else if (outbox.getCarrier() == SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId) {
            sendFriendsMessage(outbox, message);
        } else if (outbox.getCarrier() == SmsConnectorOrderDb.StaticConnector.MYSMS.carrierId){
            sendMysmsMessage(outbox, message);
        } else {
            sendConnectorMessage(outbox, message);
        }
    }

    /**
     * Builds and encodes the PDU, then sends it by one of two routes. One is a blocking HTTP post
     * to the MMSC, finished in place. The other is the platform MMS API, finished later in
     * handleSendResponseMms. Failures go through handleError: 200 is final and 99 is retried.
     */
    protected boolean sendMmsMessage(final MessageOutbox outbox, MessageSyncEntry message) {
        int state;

        MultimediaMessagePdu pdu = MmsConverter.createMultimediaMessagePdu(context, message, true);
        if (pdu == null) {
            state = 200;

            handleError(outbox, state);

            return false;
        } else {
            String lineNumber = TelephonyUtil.getLineNumber(context);
            // The From header is set only when the device reports a line number.
            if (!TextUtils.isEmpty(lineNumber)) {
                pdu.setFrom(new EncodedStringValue(lineNumber));
            }

            PduComposer composer = new PduComposer(context, pdu);
            byte[] mmsBytes = composer.make();

            // The direct HTTP route is used when the platform MMS API is unsupported. It is also
            // used when the preference is exactly Boolean.FALSE and CHANGE_NETWORK_STATE is
            // granted. A null preference selects the platform API.
            if (!SystemUtil.supportsMmsApi() ||
                    (accountPreferences.getMmsUseApi() == Boolean.FALSE &&
                    PermissionUtil.checkPermissions(context, android.Manifest.permission.CHANGE_NETWORK_STATE))) {
                TransactionConnectivityHandler connectivityHandler;
                if (TransactionConnectivityHandler.isSupported()) {
                    connectivityHandler = new TransactionConnectivityHandler(context);
                } else {
                    connectivityHandler = new TransactionConnectivityHandler(context);
                }

                // The MMS connection must be started before the settings are read and the route to
                // the MMSC is set up.
                NetworkInfo networkInfo = connectivityHandler.start();
                TransactionSettings transactionSettings = connectivityHandler.getTransactionSettings();

                connectivityHandler.ensureRouteToHost(transactionSettings.getMmscUrl(), transactionSettings);

                if (logger.isDebugEnabled()) {
                    logger.debug("start sending mms - "
                            + "mmscUrl: " + transactionSettings.getMmscUrl() + ", mmsProxy: " + transactionSettings.getProxyAddress()
                            + ", state: " + (networkInfo != null ? networkInfo.getState().toString() : null));
                }

                byte[] response = null;
                String failure;

                try {
                    int retryCount = 0;

                    // The first IOException is retried at once with the same settings. After that,
                    // each failure is retried only while shouldRetryTransaction() allows it, with
                    // fresh settings and a new route. Otherwise the exception is rethrown to the
                    // Throwable handler, which sets state 200.
                    while (true) {
                        try {
                            response = HttpUtils.httpConnection(context, 4444L, transactionSettings.getMmscUrl(), mmsBytes,
                                    1, transactionSettings.isProxySet(), transactionSettings.getProxyAddress(),
                                    transactionSettings.getProxyPort());
                            break;
                        } catch (IOException e) {
                            if (retryCount < 1) {
                                retryCount++;

                                continue;
                            }

                            if (connectivityHandler.shouldRetryTransaction()) {
                                transactionSettings = connectivityHandler.getTransactionSettings();
                                connectivityHandler.ensureRouteToHost(transactionSettings.getMmscUrl(), transactionSettings);

                                continue;
                            } else {
                                throw e;
                            }
                        }
                    }

                    connectivityHandler.reportSuccessfulTransaction();
                    connectivityHandler.stop();

                    // A reply that cannot be parsed, or that is not a SendConf, throws and is
                    // caught below as a final failure.
                    SendConf sendConf = (SendConf) CompatUtil.getPduParser(response).parse();
                    // 99 is the default for failures that handleError may retry. These are a
                    // missing SendConf and any response status other than 128 that is below 224.
                    state = 99;
                    if (sendConf == null) {
                        logger.error("No M-Send.conf received.");

                        failure = "No send conf received";
                    } else if (sendConf.getResponseStatus() != 128) {
                        logger.info("unable to send mms pdu - response status: " + sendConf.getResponseStatus());

                        failure = "response status: " + sendConf.getResponseStatus();

                        // permanent failures are not retried
                        if (sendConf.getResponseStatus() >= 224) {
                            state = 200;
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("successfully sent mms - id: " + message.getId());
                        }

                        // On success the store MMS gets the sent parts, folder 2, and the MMSC
                        // message id. If the message is not the default app's or is not linked,
                        // the same id goes onto the sync entry instead.
                        if (App.isDefaultSmsApp(context, false) && message.getStoreMessageId() > 0) {
                            try {
                                MmsConverter.updateMmsWithParts(context, message.getStoreMessageId(), pdu);
                            } catch (Exception e) {
                                logger.warn("unable to update mms parts", e);
                            }

                            SmsMmsMessage msg = MessageManager.getMessage(context, message.getStoreMessageId(), 1);
                            if (msg != null) {
                                msg.setDeliveryStatus(accountPreferences.isMmsDeliveryReportEnabled() ? 32 : -1);
                                msg.setFolder(2);
                                msg.setMmsMessageId(PduPersister.toIsoString(sendConf.getMessageId()));
                                if (message.getDateStatus() != null) {
                                    msg.setDate(System.currentTimeMillis());
                                    msg.setDateSent(0L);
                                }

                                MessageManager.updateMessage(context, msg, false);

                                MessageSyncUtil.setMessageUpdated(context, message, msg, false, false);

                                broadcastMessageSent(msg.getThreadId(), msg.getId());
                            }
                        } else {
                            if (accountPreferences.isMmsDeliveryReportEnabled()) {
                                message.setStatus(32);
                            } else {
                                message.setStatus(-1);
                            }
                            if (message.getDateStatus() != null) {
                                message.setMessageDate(System.currentTimeMillis());
                                message.setDateStatus(null);
                            }

                            message.setMmsMessageId(PduPersister.toIsoString(sendConf.getMessageId()));

                            MessageSyncUtil.updateMessageSyncEntry(context, message, true, true);
                        }

                        if (accountPreferences.useCloudServices()) {
                            syncManager.startMessageSync();
                        }

                        SmsUsageUtil.insert(outbox.isRemote() ? 3 : 2, 1);

                        // The row is deleted only after all updates. The finally block still stops
                        // the connection on this return.
                        outboxDb.delete(outbox.getId());

                        return true;
                    }
                } catch (Throwable throwable) {
                    logger.info("unable to send mms pdu", throwable);

                    failure = throwable.getMessage();
                    state = 200;
                } finally {
                    connectivityHandler.stop();
                }

                // Reached only after a failed HTTP attempt, because success returns inside the
                // try.
                MmsFailureReportUtil.reportFailedMmsTransaction(context, false, transactionSettings, null, networkInfo, failure);
            } else {
                // The PDU file is named after the sync entry's id, which handleSendResponseMms
                // later deletes. A failed write sets the final state 200.
                Uri uri = MmsPduProvider.writePduToFile(context, message.getId(), mmsBytes);
                if (uri == null) {
                    state = 200;
                } else {
                    if (App.isDefaultSmsApp(context, false) && message.getStoreMessageId() > 0) {
                        SendReq sendReq = (SendReq) pdu;
                        // The stored MMS headers are refreshed from the request only when its
                        // delivery-report header is 0x80.
                        if (sendReq.getDeliveryReport() == 0x80) {
                            PduPersister.getPduPersister(context).updateHeaders(MessageManager.getMmsUri(message.getStoreMessageId()), sendReq);
                        }
                    }

                    // The file URI is the intent data, so each message gets its own PendingIntent
                    // even though all use request code 0.
                    Intent sendIntent = new Intent("com.zenmevia.android.lib.SEND_MMS_RESPONSE_RECEIVED", uri,
                            context, SendMmsMessageReceiver.class);
                    SmsManager manager = SmsManager.getDefault();
                    manager.sendMultimediaMessage(context, uri, null, null,
                            PendingIntent.getBroadcast(context, 0, sendIntent, 0));

                    // The sending flag stops the queue from sending the row again until
                    // handleSendResponseMms runs.
                    outbox.setSending(true);
                    outboxDb.update(outbox);

                    return true;
                }
            }

            // Reached when the HTTP route failed or the PDU file could not be written.
            handleError(outbox, state);

            return false;
        }
    }

    protected void sendMysmsMessage(MessageOutbox outbox, MessageSyncEntry message) {
        // Sends one message to one recipient through the SMS endpoint while holding the sync lock.
        // The result goes to handleSendResponseApi with origin 32.
        MessageSyncAction.lock(this.getClass().getSimpleName());
        try {
            long[] recipients = new long[1];
            // The echo contact address is sent as recipient 0. Every other address is normalized
            // to its numeric API form.
            recipients[0] = ContactManager.ECHO_CONTACT_ADDRESS.equals(message.getAddress()) ? 0 :
                I18n.normalizeMsisdnApi(message.getAddress());
            String body = message.getBody();
            // Bodies longer than 70 characters that pass isMessage7Bit have their 7-bit
            // replacements applied before the length is measured and the body is sent.
            if (body.length() > 70 && MessageUtil.isMessage7Bit(body)) {
                body = MessageUtil.replaceMessage7BitChars(body);
            }
            int[] length = CompatUtil.calculateLength(body, false);

            SmsSendResponse response = SmsEndpoint.send(recipients, body, length[3] - 1, accountPreferences.useCloudServices(), accountPreferences.getDeviceId());

            int resultCode = response.getErrorCode();

            Date dateSent = null;
            int messageId = 0;
            if (resultCode == 0) {
                SmsSendAck[] messageIds = response.getSmsSendAcks();

                // With several acks, the last one's message id wins. An empty or failed response
                // leaves id 0 and a null date, so the message date becomes now.
                for (SmsSendAck smsSendAck : messageIds) {
                    dateSent = response.getDateSent();
                    messageId = smsSendAck.getMessageId();
                }
            }

            long messageDate = dateSent != null ? (dateSent.getTime() / 1000L) * 1000L : System.currentTimeMillis();

            handleSendResponseApi(outbox, resultCode, messageId, messageDate, 32, dateSent);
        } finally {
            MessageSyncAction.unlock();
        }
    }

    protected boolean sendSimMessage(final SmsManager manager, final MessageOutbox outbox, MessageSyncEntry message) {
        // Without a manager, as on the second SIM when none was found, the row fails with code 1.
        if (manager == null) {
            handleError(outbox, 1);
            return true;
        }

        // On Samsung devices, a send that follows a successful one polls every second for up to
        // 30,000 ms until handleSendResponseSim clears the flag. An interrupt ends the wait early,
        // and sending continues.
        boolean samsung = "samsung".equalsIgnoreCase(Build.MANUFACTURER);
        if (samsung && samsungSimThrottling) {
            if (logger.isDebugEnabled()) {
                logger.debug("do sim throttling");
            }
            long start = System.currentTimeMillis();
            try {
                while (samsungSimThrottling && System.currentTimeMillis() - start < 30000L) {
                    Thread.sleep(1000L);
                }
            } catch (Exception e) {
                logger.debug("interrupted samsung sim throttling");
            }
        }

        String body = message.getBody();

        // The row is marked as sending before dispatch, so a second queue run cannot send it again
        // while the radio works.
        outbox.setSending(true);
        outboxDb.update(outbox);

        ArrayList<String> parts = null;
        // This uses the same over-70 and 7-bit rule as sendMysmsMessage, so both routes split the
        // same text.
        if (body.length() > 70 && MessageUtil.isMessage7Bit(body)) {
            parts = CompatUtil.divideMessage(MessageUtil.replaceMessage7BitChars(body));
        } else {
            parts = CompatUtil.divideMessage(body);
        }

        String msisdn = I18n.normalizeMsisdn(message.getAddress());
        boolean cod = accountPreferences.isDeliveryReportEnabled();

        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();

        for (int i = 0; i < parts.size(); i++) {
            // Each part's URI holds the part index and the outbox id, so the PendingIntents stay
            // distinct even though all use request code 0.
            Intent sentIntent = new Intent("com.zenmevia.android.lib.SEND_RESPONSE_RECEIVED",
                    Uri.parse("internal://" + i + "/" + outbox.getId()), context, SendSmsMessageReceiver.class);
            sentIntent.putExtra("part", i);
            sentIntent.putExtra("parts", parts.size());
            sentIntents.add(PendingIntent.getBroadcast(context, 0, sentIntent, 0));

            // Delivery intents exist only when delivery reports are on. Only the last part gets a
            // real one, with the outbox id as request code. For example, 3 parts give [null, null,
            // intent]. When reports are off the list stays empty, and the part sends below pass
            // null.
            if (cod) {
                if (parts.size() - 1 == i) {
                    Intent deliveryIntent = new Intent("com.zenmevia.android.lib.messaging.MESSAGE_DELIVERY",
                            MessageSyncUtil.getUri(message),
                            context, MessageDeliveryReceiver.class);
                    deliveryIntents.add(PendingIntent.getBroadcast(context, (int) outbox.getId(), deliveryIntent, 0));
                } else {
                    deliveryIntents.add(null);
                }
            }
        }

        boolean result = true;

        // use Samsung's own send methods on specific GT-I9100 firmwares
        Method method = null;
        if (samsung && "GT-I9100".equals(Build.MODEL)) {
            String os = Build.DISPLAY;
            if ("IML74K.XXLPQ".equals(os) || "IML74K.XXLPS".equals(os) || "IML74K.XXLPJ".equals(os)) {
                try {
                    // The hidden Samsung method is looked up with a signature that matches the
                    // split setting. If the lookup fails, method stays null and the standard
                    // SmsManager calls are used.
                    if (accountPreferences.splitMessages()) {
                        method = manager.getClass().getDeclaredMethod(
                                "sendTextMessage",
                                new Class<?>[] { String.class, String.class, String.class, PendingIntent.class,
                                        PendingIntent.class, boolean.class, int.class, int.class, int.class });
                    } else {
                        method = manager.getClass().getDeclaredMethod(
                                "sendMultipartTextMessage",
                                new Class<?>[] { String.class, String.class, ArrayList.class, ArrayList.class,
                                        ArrayList.class, boolean.class, int.class, int.class, int.class });
                    }
                } catch (Exception ee) {
                    logger.error("Couldn't find samsungs own send method: " + ee.toString());
                    method = null;
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("send sms - msisdn: " + msisdn + ", cod: " + cod
                    + ", parts: " + parts.size() + ", multipart: " + !accountPreferences.splitMessages() + ", samsung: " + (method != null));
        }

        // With split messages, each part is sent as its own text message. Otherwise all parts go
        // in one multipart call.
        if (accountPreferences.splitMessages()) {
            for (int i = 0; i < parts.size(); i++) {
                if (method == null) {
                    manager.sendTextMessage(msisdn, null, parts.get(i), sentIntents.get(i),
                            deliveryIntents.size() > 0 ? deliveryIntents.get(i) : null);
                } else {
                    try {
                        method.invoke(
                                manager,
                                new Object[] { msisdn, null, parts.get(i), sentIntents.get(i),
                                        deliveryIntents.size() > 0 ? deliveryIntents.get(i) : null,
                                        false, 0, 0, 0 });
                    } catch (Exception e) {
                        logger.error("failed to invoke send method", e);
                        result = false;
                    }
                }
            }
        } else {
            if (method == null) {
                try {
                    manager.sendMultipartTextMessage(msisdn, null, parts, sentIntents, deliveryIntents);
                } catch (Exception e) {
                    // For the error log, each part is written as its length, a colon, and the
                    // fourth element of calculateLength minus one, joined by commas.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String part: parts) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(part.length());
                        stringBuilder.append(":");
                        stringBuilder.append(CompatUtil.calculateLength(part, false)[3] - 1);
                    }

                    // get network operator
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    String carrierName = telephonyManager.getNetworkOperatorName();

                    // determine connection type
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        String networkType = networkInfo.getTypeName();
                        String networkSubtype = networkInfo.getSubtypeName();

                        // The network type is added only when it is non-empty. The subtype is
                        // added only for mobile networks.
                        if (networkType != null && networkType.length() > 0) {
                            carrierName += ", " + networkType;
                            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
                                    networkSubtype != null && networkSubtype.length() > 0) {
                                carrierName += "/" + networkSubtype;
                            }
                        }
                    }

                    String info = String.format("body length: %d, msisdn: %s, part lengths/encodings: %s, phone: %s, network: %s",
                            body.length(), msisdn, stringBuilder.toString(), Build.MANUFACTURER + " " + Build.MODEL, carrierName);

                    logger.error("failed to send multipart text message - " + info, e);

                    result = false;
                }
            } else {
                try {
                    method.invoke(manager, new Object[] { msisdn, null, parts,
                            sentIntents, deliveryIntents, false, 0, 0, 0 });
                } catch (Exception e) {
                    logger.error("failed to invoke send method", e);
                    result = false;
                }
            }
        }

        // Throttling is turned on only after a dispatch that succeeded, which is when a send
        // result is expected. A failed dispatch leaves it off so the retry is not held back.
        samsungSimThrottling = result;

        if (!result) {
            // Code 1 is not final in handleError, so the row is retried with backoff.
            handleError(outbox, 1);
        }

        return true;
    }

    protected void showToastSuccess() {
        if (accountPreferences.isToastSendingConfirmation()) {
            // The toast is posted to the main looper because callers may run on background
            // threads, such as the AsyncTask in queueMessage. Failures while showing it are logged
            // and ignored.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context,
                                context.getString(R.string.info_sms_send_text),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        logger.warn("unable to show toast", e);
                    }
                }
            });
        }
    }

    protected void startMessageSendService() {
        // Starts the send service at once. The delayed version below uses an alarm instead.
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction("com.zenmevia.android.lib.INTENT_ACTION_SEND_MESSAGES");

        DaggerForegroundService.startForegroundService(context, intent, 0L);
    }

    /**
     * Returns false for a null entry. With update, an existing row is first looked up by sync id
     * and then by store message id. A new row gets the queue date now, and its send date is
     * sendDate or, if null, the queue date. An existing row keeps its queue date, so the one-hour
     * limit in handleError still counts from the first queue. Its send date and carrier are
     * replaced, and its retry count is reset only when retry is set.
     */
    protected boolean createOutboxEntry(MessageSyncEntry message, String attachmentKey,
            boolean uploadAttachment, boolean remote, boolean update, boolean retry, Long sendDate) {
        if (message == null) {
            return false;
        }

        MessageOutbox entry = null;
        if (update) {
            entry = outboxDb.getOutboxFromMessageSyncId(message.getId());
            if (entry == null && message.getStoreMessageId() != 0) {
                entry = outboxDb.getOutboxFromMessageId(message.getStoreMessageId());
            }
        }

        if (entry == null) {
            entry = new MessageOutbox();
            entry.setMessageSyncId(message.getId());
            entry.setMessageId(message.getStoreMessageId());
            entry.setQueueDate(System.currentTimeMillis());
            entry.setSendDate(sendDate != null ? sendDate.longValue() : entry.getQueueDate());
            entry.setAttachmentKey(attachmentKey);
            entry.setUploadAttachment(uploadAttachment);
            entry.setCarrier(message.getOrigin());
            entry.setRemote(remote);
            entry.setType(message.getStoreType());

            return outboxDb.insert(entry);
        } else {
            entry.setSendDate(sendDate);
            entry.setCarrier(message.getOrigin());
            if (retry) {
                entry.setRetryCount(0);
            }

            return outboxDb.update(entry);
        }
    }

    @Override
    public boolean queueMessage(final String body, Conversation conversation, final int carrier, final MultimediaAttachment attachment,
            final List<MultimediaAttachmentPart> attachmentParts, final OnMessageQueuedListener listener, final long date) {
        List<String> sendNumbers = new ArrayList<String>();

        // Recipients that fail isMsisdnAllowed are dropped silently, and the rest are normalized.
        for (Contact contact: conversation.getRecipients()) {
            if (I18n.isMsisdnAllowed(contact.getNumber(), true)) {
                sendNumbers.add(I18n.normalizeMsisdn(contact.getNumber()));
            }
        }

        final String[] addresses = new String[sendNumbers.size()];
        sendNumbers.toArray(addresses);

        // With a listener, the work runs in an AsyncTask and true is returned at once. The
        // listener then gets the first queued message, or null on failure. Without one, the call
        // blocks and returns whether any message was queued.
        if (listener != null) {
            new AsyncTask<Void, Void, SmsMmsMessage>() {
                @Override
                protected SmsMmsMessage doInBackground(Void... params) {
                    return processMessage(attachment, conversation, body, addresses, attachmentParts, carrier, date);
                }

                @Override
                protected void onPostExecute(SmsMmsMessage message) {
                    if (logger.isInfoEnabled() && message != null) {
                        logger.debug("Message queued: " + message.getId());
                    }

                    listener.onMessageQueued(message);
                };
            }.execute();

            return true;
        } else {
            SmsMmsMessage message = processMessage(attachment, conversation, body, addresses, attachmentParts, carrier, date);

            return message != null;
        }
    }

    /**
     * Every call uses request code 100 and the same intent, so there is only ever one send alarm.
     * cancel followed by set replaces any earlier time. setAndAllowWhileIdle with RTC_WAKEUP lets
     * the alarm fire during idle mode.
     */
    protected void startMessageSendService(long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.zenmevia.android.lib.INTENT_ACTION_SEND_MESSAGES", null, context,
                MessageSendReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100,
                intent, 0);

        alarmManager.cancel(pendingIntent);

        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    protected SmsMmsMessage processMessage(MultimediaAttachment attachment,
            Conversation conversation, String body, String[] addresses, List<MultimediaAttachmentPart> attachmentParts,
            int carrier, long date) {
        // An upload is only planned when there is an attachment and at least one part. Otherwise
        // the attachment is dropped so the rows carry no key.
        boolean uploadAttachment = attachmentParts != null && attachmentParts.size() > 0 && attachment != null;

        long now = System.currentTimeMillis();
        // only dates in the future schedule the message
        Long sendDate = date < now ? null : Long.valueOf(date);

        if (uploadAttachment) {
            if (attachment.getAttachmentKey() == null) {
                // A missing attachment key is created first. If that fails, nothing is queued and
                // null is returned.
                if (!attachmentManager.createAttachmentKey(context, attachment)) {
                    return null;
                }
            }

            // The attachment key is appended to the body text itself before any message is
            // created.
            body = MultimediaAttachment.appendAttachment(body, attachment.getAttachmentKey());

            attachment.setType(MultimediaAttachment.Type.OUTGOING);
            // Parts are linked to the saved attachment's id. Any part that fails to save aborts
            // with null, and nothing is queued.
            if (attachment.save(context)) {
                for (MultimediaAttachmentPart part: attachmentParts) {
                    part.setAttachmentId(attachment.getId());
                    if (!part.save(context)) {
                        return null;
                    }
                }
            }
        } else {
            attachment = null;
        }

        List<SmsMmsMessage> smsMmsMessages = new ArrayList<SmsMmsMessage>();

        // The MMS carrier makes one message for all recipients. Its address is the normalized
        // numbers joined by ";", and the thread is resolved from the whole list.
        if (carrier == SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER_MMS.carrierId) {
            if (conversation.getThreadId() == 0) {
                conversation.setThreadId(MessageManager.getThreadIdFromCanonicalAddresses(context, addresses));
            }

            SmsMmsMessage message = createSmsMmsMessage(conversation.getThreadId(), body, now);
            StringBuilder builder = new StringBuilder();
            for (String address: addresses) {
                if (builder.length() > 0) {
                    builder.append(";");
                }
                builder.append(I18n.normalizeMsisdn(address));
            }
            message.setAddress(builder.toString());
            message.setType(1);

            smsMmsMessages.add(message);
        } else if (addresses.length > 1 && conversation.getThreadId() == 0 && carrier == SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId) {
             // create a group
            Contact contact = App.getContactManager().getContact(conversation.getRecipients());

            // A FRIENDS conversation with several recipients and no thread first creates a server
            // group. A non-zero error code aborts with null.
            GroupCreateResponse response = GroupEndpoint.create(contact.getName(), I18n.normalizeMsisdnApi(Arrays.asList(addresses)));
            if (response.getErrorCode() != 0) {
                return null;
            }

            // The local group row stores a member count of addresses.length + 1.
            GroupsUtil.insertGroup(context, response.getGroupId(), contact.getName(), addresses.length + 1);

            // The single message is addressed to the group's own address, and the conversation
            // takes that address's thread.
            String address = App.getContactManager().getAddressFromGroupId(response.getGroupId());
            conversation.setThreadId(MessageManager.getThreadIdFromCanonicalAddresses(context, new String[] { address }));

            SmsMmsMessage message = createSmsMmsMessage(conversation.getThreadId(), body, now);
            message.setAddress(address);

            smsMmsMessages.add(message);
        } else {
            // Otherwise there is one message per recipient. A single-recipient conversation
            // without a thread stores the resolved thread on the conversation. With several
            // recipients and no thread, each message gets the thread of its own address. With no
            // allowed recipients this branch creates nothing and null is returned.
            if (addresses.length == 1 && conversation.getThreadId() == 0) {
                conversation.setThreadId(MessageManager.getThreadIdFromCanonicalAddresses(context, addresses));
            }

            for (String address : addresses) {
                long threadId = conversation.getThreadId();
                if (threadId == 0) {
                    threadId = MessageManager.getThreadIdFromCanonicalAddresses(context, new String[] { address });
                }

                SmsMmsMessage message = createSmsMmsMessage(threadId, body, now);
                message.setAddress(address);

                smsMmsMessages.add(message);
            }
        }

        boolean startSync = false;
        boolean schedule = false;
        for (SmsMmsMessage smsMmsMessage : smsMmsMessages) {
            // As default SMS app the message is first written to the store, with MMS converted
            // there. A failed conversion returns null, but messages queued earlier in the loop
            // stay queued.
            if (App.isDefaultSmsApp(context, false)) {
                if (smsMmsMessage.isTypeMms()) {
                    try {
                        MmsConverter.convertToMms(context, smsMmsMessage);
                    } catch (Exception e) {
                        logger.error("unable to convert message to mms", e);
                        return null;
                    }
                } else {
                    MessageManager.insertMessage(context, smsMmsMessage);
                }
            }

            // A cloud sync is wanted only for scheduled messages on carriers other than FRIENDS
            // whose address is not blocked. The negated flag is passed to createMessage.
            boolean sync = sendDate != null && carrier != SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId &&
                    !BlacklistUtil.isMsisdnSyncBlocked(smsMmsMessage.getAddress());

            MessageSyncEntry message = MessageSyncUtil.createMessage(context, smsMmsMessage, 0, carrier, sendDate, !sync);

            // The row's send date is the scheduled date, or now for an immediate send. If the row
            // cannot be inserted, the store message is deleted when it has an id; otherwise the
            // sync entry is marked deleted, so no orphan is left.
            if (createOutboxEntry(message, attachment != null ? attachment.getAttachmentKey() : null, uploadAttachment, false, false,
                    false, sendDate != null ? sendDate.longValue() : now)) {
                if (sync) {
                    startSync = true;
                }
                schedule = true;
            } else {
                if (smsMmsMessage.getId() > 0) {
                    MessageManager.deleteMessage(context, smsMmsMessage, false);
                } else {
                    MessageSyncUtil.setMessageDeletedById(context, message.getId());
                }
            }
        }

        // The sync and the scheduling run once after the loop, and only if at least one row was
        // inserted.
        if (startSync) {
            syncManager.startMessageSync();
        }
        if (schedule) {
            scheduleService(false);
        }

        // Only the first created message is returned, even when one message was queued per
        // recipient.
        return smsMmsMessages.size() > 0 ? smsMmsMessages.get(0) : null;
    }
}
