/*
 * Declares no fields; OutOfSyncReceiver only needs a parsed instance.
 */
package com.zenmevia.android.sms.net.socket.event;

public class MessagesOutOfSyncEvent extends Event {

}
