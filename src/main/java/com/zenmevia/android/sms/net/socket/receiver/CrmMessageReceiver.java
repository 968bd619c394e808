/*
 * Picks CRM message events out of the socket-event broadcast by action and category and parses the
 * JSON in event_data. It stores the event through CrmMessagePreferences and then runs the dialog
 * check.
 */
package com.zenmevia.android.sms.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.dialog.CrmMessageDialog;
import com.zenmevia.android.sms.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.sms.util.CrmMessagePreferences;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

public class CrmMessageReceiver extends BroadcastReceiver {
    
    private static final String CRM_MESSAGE_CATEGORY = "CrmMessageEvent";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The socket receivers here share this action and tell events apart by category, so this
        // one ignores broadcasts for other event types.
        if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.sms.SOCKET_EVENT_RECEIVED") && intent.hasCategory(CRM_MESSAGE_CATEGORY)) {
            try {
                String eventData = intent.getStringExtra("event_data");
                CrmMessageEvent crmMessageEvent = JSONUnmarshaller.unmarshall(eventData, CrmMessageEvent.class);
                if (crmMessageEvent != null) {
                    // The event is saved before checkCrmEvent runs, so it is already stored even
                    // if the check throws.
                    CrmMessagePreferences.saveMessage(context, crmMessageEvent);
                    CrmMessageDialog.checkCrmEvent(context, 0);
                }
            } catch (Exception e) {
                // Failures are logged with the exception and not rethrown.
                App.error(e.getMessage(), e);
                App.warn("failed to handle CrmMessageEvent");
            }
        }    
    }

}
