/*
 * Reacts to connectivity-change broadcasts by starting or stopping the socket connection, the
 * socket alarm managed by WakeReceiver, pending syncs and attachment uploads. When a network comes
 * up, a socket that was dropped by an earlier loss is restarted; otherwise only the alarm is
 * started. When the network goes away, the socket and alarm are stopped, and a dropped flag is
 * stored in the account preferences if the socket was connected or connecting, so the next connect
 * restores it.
 */
package com.zenmevia.android.sms.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.sms.net.socket.SocketConnection;
import com.zenmevia.android.sms.net.socket.SocketConnectionService;
import com.zenmevia.android.sms.net.socket.receiver.WakeReceiver;
import com.zenmevia.android.sms.net.sync.SyncService;

public class ConnectivityReceiver extends BroadcastReceiver {
	/**
	 * Asks the system for the active network; having no active network yields false instead of an
	 * error.
	 */
	public static boolean isConnected(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Only connectivity broadcasts that carry network info are handled; any other intent is
		// ignored.
		if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION) &&
				intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {

			final NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// The broadcast's network may not be the active one, so losing one network while
			// another is active still counts as connected.
			final boolean connected = (info != null && info.isConnected()) || isConnected(context);

			final SocketConnection.ConnectionStatus status = SocketConnectionService.getStatus();
			final AccountPreferences preferences = App.getAccountPreferences();

			if(connected) {
				// reconnect the socket if it was dropped by a previous connectivity loss
				if(preferences.isSocketConnectionDropped()) {
					preferences.setSocketConnectionDropped(false);
					SocketConnectionService.start();
				}
				else {
					// The socket was not dropped by a connectivity loss, so only the alarm
					// schedule is started.
					WakeReceiver.startSocketAlarmManager();
				}

				SyncService.startPendingSyncs();

				AttachmentUploadService.start(context);
			}
			else {
				// Only a socket that was live when the network went away is flagged, so a socket
				// that was already disconnected stays down after the network returns.
				if(status == SocketConnection.ConnectionStatus.CONNECTED || status == SocketConnection.ConnectionStatus.CONNECTING) {
					preferences.setSocketConnectionDropped(true);
				}

				SocketConnectionService.stop();
				WakeReceiver.stopSocketAlarmManager();
			}
		}
	}
}
