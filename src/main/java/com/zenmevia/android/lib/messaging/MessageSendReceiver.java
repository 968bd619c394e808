/*
 * Forwards the send alarm's broadcast to MessageSendService by retargeting the same intent and
 * starting that service in the foreground.
 */
package com.zenmevia.android.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.dagger.DaggerForegroundService;

/**
 * Target of the send alarm: starts the send service with the alarm's send request.
 */
public class MessageSendReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm intent is reused as is, so its action reaches MessageSendService unchanged.
		intent.setClass(context, MessageSendService.class);
		// The extras of the alarm intent travel along with it, because the received intent object
		// itself is the one that starts the service.
		DaggerForegroundService.startForegroundService(context, intent, 0L);
	}
}
