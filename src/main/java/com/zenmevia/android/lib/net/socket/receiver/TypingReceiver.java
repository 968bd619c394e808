/*
 * Turns typing events from the socket into TypingCache updates keyed by address. The event_data
 * JSON is parsed into a TypingEvent, an address is picked from its recipient or its sender, and
 * TypingCache is notified for that address.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.net.socket.event.TypingEvent;
import com.zenmevia.android.lib.util.TypingCache;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class TypingReceiver extends BroadcastReceiver {

    private static Logger logger = Logger.getLogger(TypingReceiver.class);

    public TypingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // There is no category filter, so each socket-event broadcast is parsed as a TypingEvent.
        if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED")) {
            try {
                TypingEvent typingEvent = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), TypingEvent.class);
                // if this was a group message, stick to the address for group messages, otherwise use sender
                String recipient = typingEvent.getRecipient();
                // Example: if the recipient is a group chat address or the echo contact address,
                // the recipient is used; for any other recipient, the sender is used.
                String address = App.getContactManager().isAddressGroupChat(recipient) || ContactManager.ECHO_CONTACT_ADDRESS.equals(recipient) ? typingEvent.getRecipient() : typingEvent.getSender();
                TypingCache.getInstance().notifyTyping(address);
            } catch (Exception e) {
                // A null parse result makes getRecipient throw, and that exception also ends up
                // here.
                logger.error(e.getMessage(), e);
            }
        }
    }
}
