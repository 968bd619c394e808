/*
 * Handles a request, carried in intent extras, to send a message from this device. onHandleIntent
 * parses the JSON event and pairs each recipient with the server message id at the same index.
 * Under the sync lock it maps that id through its sync entry to a locally stored message and that
 * message's outbox entry. It then either resends the outbox message or sends the event text as a
 * new message to that one recipient. A request that has recipients but no message ids is reported
 * back as failed.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.lib.messaging.outbox.MessageOutboxDb;
import com.zenmevia.android.lib.net.api.RemoteSmsEndpoint;
import com.zenmevia.android.lib.net.socket.event.RemoteSmsRequestEvent;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.api.domain.remoteSms.RemoteSmsFailedRequest;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class RemoteSmsReceiverService extends IntentService {
    private static Logger logger = Logger.getLogger(RemoteSmsReceiverService.class);
    
    /**
     * The name passed to IntentService names its worker thread; onHandleIntent runs there, one
     * intent at a time.
     */
    public RemoteSmsReceiverService() {
        super("RemoteSmsReceiverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = App.getContext();
        try {
            String eventData = intent.getStringExtra("event_data");
            // A missing event_id reads as -1 and a missing acknowledged flag as false, so an
            // intent without that flag is only logged and nothing is sent.
            long eventId = intent.getLongExtra("event_id", -1);
            boolean eventAcknowledged = intent.getBooleanExtra("event_acknowledged", false);
            if (!eventAcknowledged) {
                logger.warn("remote sms request event not acknowledged: " + eventId);
            }
            else {
                RemoteSmsRequestEvent remoteSmsRequestEvent = JSONUnmarshaller.unmarshall(eventData, RemoteSmsRequestEvent.class);
                // Recipients with no message ids cannot be paired, so the whole request is
                // reported as failed under the event id and the connector id. With zero recipients
                // this test is false, and the else branch runs a loop that does nothing.
                if (remoteSmsRequestEvent.getRecipients().length > 0 && (remoteSmsRequestEvent.getMessageIds() == null || remoteSmsRequestEvent.getMessageIds().length == 0)) {
                    RemoteSmsFailedRequest failedRequest = new RemoteSmsFailedRequest();
                    failedRequest.setRequestId(eventId);
                    failedRequest.setSmsConnectorId(remoteSmsRequestEvent.getSmsConnectorId());
                    failedRequest.setErrorMessage("Your webapp needs to be updated");
                    RemoteSmsEndpoint.remoteSmsFailed(failedRequest);
                }
                else {
                    String[] recipients = new String[remoteSmsRequestEvent.getRecipients().length];
                    int i = 0;
                    for (String recipient : remoteSmsRequestEvent.getRecipients()) {
                        recipients[i++] = recipient;
                    }
                    // Recipients and message ids are paired by position: recipients [a, b] with
                    // ids [7, 9] handle a with 7 and b with 9.
                    int messageIdsIndex = 0;
                    for (String recipient : recipients) {
                        int messageId = remoteSmsRequestEvent.getMessageIds()[messageIdsIndex++];
                        MessageOutbox messageOutbox = null;
                        SmsMmsMessage message = null;
                        // The lookup runs under the sync lock so it does not race a sync action.
                        // The unlock is in a finally block, so an exception between lock and
                        // unlock still releases it.
                        MessageSyncAction.lock("RemoteSmsReceiver["+messageId+"]");
                        try {
                            MessageSyncEntry msgEntry = MessageSyncUtil.getServerMessage(context, messageId);
                            // Any lookup step may come up empty; then messageOutbox stays null and
                            // the recipient takes the new-message path.
                            if (msgEntry != null) {
                                message = MessageManager.getMessage(context, msgEntry.getStoreMessageId(), 0);
                                if (message != null) {
                                    messageOutbox = MessageOutboxDb.get(message.getId());
                                }
                            }
                        } finally {
                            MessageSyncAction.unlock();
                        }

                        // messageOutbox is only set after message was found non-null, so
                        // message.getId() below never reads a null message.
                        if (messageOutbox != null) {
                            // message is already in the outbox, so resend it
                            AttachmentUploadService.sendMultimediaMessageUI(context, message.getId(), remoteSmsRequestEvent.getSmsConnectorId());
                        }
                        else {
                            // send as a new message
                            Conversation conversation = new Conversation();
                            conversation.addRecipient(App.getContactManager().getContact(recipient, false));
                            // Each recipient gets its own send call, carrying the event's text and
                            // connector id and the event id cast to int.
                            MessageSendService.sendMessage(remoteSmsRequestEvent.getSmsConnectorId(), (int) eventId, conversation, remoteSmsRequestEvent.getMessage(), false, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception at any step, including a failed parse, ends the whole request here, so
            // recipients after the failing one are not handled.
            logger.error("failed to handle RemoteSmsRequestEvent", e);
        }
    }

}
