/*
 * Sends an SMS requested remotely as JSON. send starts a thread that takes the message sync lock,
 * parses the request, builds a conversation from its recipients and hands it to MessageManager
 * with this object as listener. Each sent message is broadcast with its thread and message id. On
 * completion the socket service is started and the sync lock released.
 */
package com.zenmevia.android.sms.messaging;

import android.content.Intent;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactManager;
import com.zenmevia.android.sms.net.socket.SocketConnectionService;
import com.zenmevia.android.sms.net.socket.event.RemoteSmsRequestEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

public abstract class RemoteMessageSender implements SendMessageListener {

    private Conversation conversation;
    private String message;
    private String data;

    public RemoteMessageSender(String data) {
        this.data = data;
    }

    public void send() {
        SendMessageThread thread = new SendMessageThread();
        thread.start();
    }

    @Override
    public void onMessageSent(SmsMmsMessage message) {
        Intent sentIntent = new Intent("com.zenmevia.android.sms.MESSAGE_SENT");
        // conversation is set on the send thread before sendSmsMessage is called.
        sentIntent.putExtra("thread_id", conversation.getThreadId());
        sentIntent.putExtra("message_id", message.getId());
        App.getContext().sendOrderedBroadcast(sentIntent, null);
    }

    @Override
    public void onComplete(int errors, int errorCode) {
        SocketConnectionService.start();
        MessageSyncService.unlock();
    }

    private class SendMessageThread extends Thread {

        @Override
        public void run() {
            // If parsing fails or returns null, no send starts here, and the lock is freed by the
            // auto unlock timeout of MessageSyncService.
            MessageSyncService.lock();

            try {
                RemoteSmsRequestEvent request = JSONUnmarshaller.unmarshall(data, RemoteSmsRequestEvent.class);
                if (request != null) {
                    message = request.getMessage();
                    conversation = new Conversation();
                    ContactManager contactManager = App.getContactManager();
                    for (String number : request.getRecipients()) {
                        Contact contact = contactManager.getContact(number, false);
                        // Each recipient is added with 0L and the contact looked up for its
                        // number.
                        conversation.addRecipient(0L, contact);
                    }

                    MessageManager.sendSmsMessage(App.getContext(), conversation, message, RemoteMessageSender.this, 1);
                }
            } catch (Exception e) {
                App.error("failed to handle RemoteSmsRequestEvent", e);
            }
        }
    }
}
