/*
 * Forwards a notification action broadcast to NotificationActionService, carrying over the action,
 * data URI and extras, and starts that service in the foreground so the work runs outside this
 * short-lived receiver.
 */
package com.zenmevia.android.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.service.NotificationActionService;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, NotificationActionService.class);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.setData(intent.getData());
        serviceIntent.putExtras(intent);

        // RemoteInput.getResultsFromIntent returns null when the action had no inline reply, so
        // the reply Bundle is added under "extra_remote_input" only when present.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            serviceIntent.putExtra("extra_remote_input", remoteInput);
        }

        DaggerForegroundService.startForegroundService(context, serviceIntent, 0L);
    }
}
