/*
 * Turns resend requests and connectivity changes into resend commands for MessageSendService.
 * Other actions are ignored.
 */
package com.zenmevia.android.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @brief Resend unsent messages on resend requests or connectivity changes
 */
public class MessageResendReceiver extends BroadcastReceiver {

    public static final String INTENT_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.zenmevia.android.lib.RESEND_MESSAGES".equals(action)) {
            // A resend request is forwarded as the same intent, retargeted to the service, so any
            // extras it carries reach the service.
            intent.setClass(context, MessageSendService.class);
            context.startService(intent);
        }
        else if (INTENT_CONNECTIVITY_CHANGE.equals(action)) {
            // A connectivity broadcast is replaced by a new intent carrying the resend action, so
            // the service handles both triggers through one action.
            intent = new Intent(context, MessageSendService.class);
            intent.setAction("com.zenmevia.android.lib.RESEND_MESSAGES");
            context.startService(intent);
        }
    }
}
