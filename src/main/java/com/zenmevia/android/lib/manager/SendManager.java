package com.zenmevia.android.lib.manager;

import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;

import java.util.List;

/**
 * Methods for message sending.
 * 
 */
public interface SendManager
{
    /**
     * Invoke this method to start the send service to process the queue
     * 
     * @param manual true if triggered by user
     */
    public void scheduleService(boolean manual);
    
    /**
     * Invoke this method to start the send service to process the queue
     */
    public void processQueue();
    
    /**
     * Callback handed to queueMessage so a caller learns about each message as it is placed in the
     * outbox.
     */
    public interface OnMessageQueuedListener
    {
        /**
         * Receives the queued message; with a null conversation queueMessage may fill the outbox
         * of every conversation, so expect this to fire once per queued message.
         */
        public void onMessageQueued(SmsMmsMessage message);
    }
    
    /**
     * Adds a message to the outbox.
     * This method can either add a local opt out message, a connector message or even a mms
     * message to the outbox.
     * 
     * @param message the message body
     * @param conversation the conversation which should receive the message - null if message should 
     *     be added to the outbox of every conversation
     * @param priority message priority
     * @param attachment the optional multimedia attachment
     * @param attachmentParts the optional multimedia attachment parts
     * @param onMessageQueuedListener optional listener
     * @param localOptOutId optional local opt out message id
     * 
     * @return true if message was queued successfully, false otherwise
     */
    public boolean queueMessage(String message, Conversation conversation, int priority, 
                                MultimediaAttachment attachment, List<MultimediaAttachmentPart> attachmentParts,
                                OnMessageQueuedListener onMessageQueuedListener, long localOptOutId);
    
    /**
     * Adds a message to the outbox.
     * This method can either add a local opt out message, a connector message or even a mms
     * message to the outbox.
     * 
     * @param message the message body
     * @param conversation the conversation which should receive the message - null if message should 
     *     be added to the outbox of every conversation
     * @param priority message priority
     * @param localOptOutId optional local opt out message id
     * 
     * @return true if message was queued successfully, false otherwise
     */
    public boolean queueMessage(String message, Conversation conversation, int priority, long localOptOutId);
    
    /**
     * Resend message. The original message may have a different msisdn (different id) now (e.g.
     * a local opt-in message switched to connector later on).
     * 
     * @param newMessage
     * @param oldMessageId
     * @return true if message was resent successfully, false otherwise
     */
    public boolean resendMessage(SmsMmsMessage newMessage, int oldMessageId);
    
    /**
     * Creates a message db entry that will be sent from this device
     * 
     * @param msgSyncEntry sync entry to create a db message from
     * @param queued false if sync action should not be enqueued to be send to the server
     * @param connector true if connector message being sent
     * @param overrideDefaultSimId true to update message with simId from sync entry
     * @param localOptOutId optional local opt out message id
     * @return true if db insert successful
     */
    public boolean createOutboxEntry(MessageSyncEntry msgSyncEntry, boolean queued, boolean connector, boolean overrideDefaultSimId, Long localOptOutId);
    
    /**
     * Called from SendService to update db entry based on the response from the server
     * 
     * @param contextId
     * @param uuid
     * @param errorCode
     * @param queuedDate
     */
    public void handleSendResponseMms(long contextId, String uuid, int errorCode, int queuedDate);

    /**
     * Called from SendService to update db entry based on the response from the server
     * 
     * @param contextId
     * @param errorCode
     */
    public void handleSendResponseConnector(long contextId, int errorCode);

    /**
     * Called from SendService to update db entry based on the response from the server
     * 
     * @param contextId
     * @param simStatus
     * @param errorCode
     */
    public void handleSendResponseSim(long contextId, int simStatus, int errorCode);
}
