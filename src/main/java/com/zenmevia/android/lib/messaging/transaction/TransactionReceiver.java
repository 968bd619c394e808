/*
 * Forwards each received broadcast to TransactionService by retargeting the same intent to that
 * class, then starts it in the foreground with zero delay.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.dagger.DaggerForegroundService;

public class TransactionReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, TransactionService.class);
		DaggerForegroundService.startForegroundService(context, intent, 0L);
	}
}
