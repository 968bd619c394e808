/*
 * Receives incoming SMS broadcasts and forwards them to SmsReceiverService through
 * DaggerForegroundService.startForegroundService. The public onReceive does nothing while
 * App.isDefaultSmsApp reports true, and otherwise forwards unprivileged. The protected
 * onReceiveWithPrivilege lets a caller pass privileged=true. Only that path handles deliver
 * actions and can suppress the broadcast when notifications are enabled.
 */
package com.zenmevia.android.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.util.MessageUtil;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (App.isDefaultSmsApp(context, false)) {
            // ignore while being the default sms app
            return;
        }

        onReceiveWithPrivilege(context, intent, false);
    }

    protected void onReceiveWithPrivilege(Context context, Intent intent,
            boolean privileged) {
        // getAction is dereferenced when unprivileged, so the intent must carry an action here.
        if (!privileged
                && intent.getAction().equals(Sms.Intents.SMS_DELIVER_ACTION)) {
            // sms deliver broadcasts are only handled when privileged
            return;
        }
        if (Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            if (privileged
                    && App.getAccountPreferences().isNotificationEnabled()) {
                // abort the broadcast unless it is a "//ANDROID:" or voice sms message
                boolean abort = true;
                SmsMessage[] messages = MessageUtil
                        .getMessagesFromIntent(intent);
                // Only the first PDU's body is checked. The prefix test ignores case through
                // toUpperCase, and the voice text test ignores case through toLowerCase. Any other
                // body, a null body, or no messages at all leaves abort set.
                if (messages.length > 0) {
                    SmsMessage firstMessage = messages[0];
                    String messageBody = firstMessage.getDisplayMessageBody();
                    if (messageBody != null) {
                        if (messageBody.toUpperCase().startsWith(
                                "//ANDROID:")
                                || messageBody.toLowerCase().contains(
                                        "has sent you a voice sms message. call")) {
                            abort = false;
                        }
                    }
                }

                if (abort) {
                    abortBroadcast();
                }
            }
        }

        // forward sms to service
        intent.setClass(context, SmsReceiverService.class);
        intent.putExtra("result", getResultCode());
        intent.putExtra("mysms_is_privileged", privileged);
        DaggerForegroundService.startForegroundService(context, intent, privileged ? 9000 : 0);
    }

}
