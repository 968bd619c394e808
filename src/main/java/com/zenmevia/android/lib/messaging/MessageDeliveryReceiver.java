package com.zenmevia.android.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsMessage;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.net.sync.MessageSyncAction;
import com.zenmevia.android.sms.net.sync.SyncService;
import com.zenmevia.android.sms.provider.PendingDeliveryReportsProvider.PendingDeliveryReport;

/**
 * Handles an SMS status report and updates the message's delivery status once its last pending
 * report arrives.
 */
public class MessageDeliveryReceiver extends BroadcastReceiver {

	public static final String INTENT_ACTION = "com.zenmevia.android.sms.messaging.MESSAGE_DELIVERY";

	@Override
	synchronized public void onReceive(final Context context, final Intent intent) {
		// Content resolver queries run in the background so onReceive itself returns quickly.
		AsyncTask<Void, Void, SmsMmsMessage> updateMessageTask = new AsyncTask<Void, Void, SmsMmsMessage>() {
			@Override
			protected SmsMmsMessage doInBackground(Void... params) {
				Uri reportUri = intent.getData();
				byte[] pdu = intent.getByteArrayExtra("pdu");
				long messageId = getMessageId(context, reportUri);
				SmsMmsMessage message = null;
				// Unknown reports (-1) skip the update, but the report row is still deleted below.
				if (messageId > 0) {
					int reports = countPendingReports(context, messageId);
					SmsMessage statusMsg = SmsMessage.createFromPdu(pdu);
					int status = statusMsg.getStatus();
					// only process status report messages
					if (statusMsg.isStatusReportMessage()) { 
						
						// last pending report for this message?
						if (reports == 1) {
							
							// get message from database
							message = MessageManager.getMessage(context, messageId, MessageAttachment.TYPE_TEXT);
							if (message != null) {
								// update message
								MessageSyncAction.lock("MessageDeliveryReceiver[" + messageId + "]");
								// The sync lock is held while the message is updated; an exception
								// there would leave it unlocked.
								message.setDeliveryStatus(status);
								MessageManager.updateMessage(context, message);
								MessageSyncAction.unlock();
								
								// sync cloud services
								if (App.getAccountPreferences().useCloudServices()) {
									SyncService.startMessageSync();
								}
							}
						}
					}

				}
				// remove processed delivery report
				context.getContentResolver().delete(reportUri, null, null);
				
				return message;
			}

			@Override
			protected void onPostExecute(SmsMmsMessage message) {
				if (message != null) {
					Intent b = new Intent("com.zenmevia.android.sms.MESSAGE_DELIVERED");
					b.putExtra("message_id", message.getId());
					b.putExtra("thread_id", message.getThreadId());
					context.sendBroadcast(b);
				}
			}
		};
		
		// execute message update task
		updateMessageTask.execute();
	}

	/**
	 * Returns -1 when the report URI matches no row.
	 */
	private long getMessageId(final Context context, final Uri uri) {
		Cursor c = context.getContentResolver().query(uri, PendingDeliveryReport.PROJECTION, null, null, null);
		if (c.moveToNext()) {
			final long id = c.getLong(c.getColumnIndex("message_id"));
			c.close();
			return id;
		}
		c.close();
		return -1L;
	}

	/**
	 * Includes the report now being processed, so 1 means it is the last one for this message.
	 */
	private int countPendingReports(final Context context, final long messageId) {
		Uri uri = ContentUris.withAppendedId(PendingDeliveryReport.CONTENT_URI_MESSAGE, messageId);

		Cursor c = context.getContentResolver().query(uri, PendingDeliveryReport.PROJECTION, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
