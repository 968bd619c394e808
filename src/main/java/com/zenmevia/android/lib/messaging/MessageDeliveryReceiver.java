package com.zenmevia.android.lib.messaging;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.SmsMessage;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.util.MessageSyncUtil;

import javax.inject.Inject;

/**
 * Handles an SMS status report. The intent's data is the sync entry of the sent message (the
 * report is requested for its last part only); the report's status becomes the delivery status of
 * the stored message, or of the sync entry when there is no stored message.
 */
public class MessageDeliveryReceiver extends DaggerBroadcastReceiver {

	@Inject
	SyncManager syncManager;

	@Override
	synchronized public void onReceive(final Context context, final Intent intent) {
		// Content resolver queries run in the background so onReceive itself returns quickly.
		AsyncTask<Void, Void, SmsMmsMessage> updateMessageTask = new AsyncTask<Void, Void, SmsMmsMessage>() {
			@Override
			protected SmsMmsMessage doInBackground(Void... params) {
				MessageSyncEntry entry = MessageSyncUtil.getMessage(context, ContentUris.parseId(intent.getData()));
				SmsMessage statusMsg = SmsMessage.createFromPdu(intent.getByteArrayExtra("pdu"), intent.getStringExtra("format"));
				SmsMmsMessage message = null;
				// only process status report messages of a known message
				if (entry != null && statusMsg != null && statusMsg.isStatusReportMessage()) {
					int status = statusMsg.getStatus();

					MessageSyncAction.lock("MessageDeliveryReceiver[" + entry.getId() + "]");
					try {
						if (entry.getStoreMessageId() > 0 && App.isDefaultSmsApp(context, false)) {
							message = MessageManager.getMessage(context, entry.getStoreMessageId(), entry.getStoreType());
							if (message != null) {
								message.setDeliveryStatus(status);
								MessageManager.updateMessage(context, message, false);

								MessageSyncUtil.setMessageUpdated(context, entry, message, false, true);
							}
						} else {
							entry.setStatus(status);
							MessageSyncUtil.updateMessageSyncEntry(context, entry, true, true);

							// sync cloud services
							if (App.getAccountPreferences().useCloudServices()) {
								syncManager.startMessageSync();
							}
						}
					} finally {
						MessageSyncAction.unlock();
					}
				}

				return message;
			}

			@Override
			protected void onPostExecute(SmsMmsMessage message) {
				if (message != null) {
					MessageManager.broadcastMessageDeliveryStatusUpdate(context, message);
				}
			}
		};
		
		// execute message update task
		updateMessageTask.execute();
	}
}
