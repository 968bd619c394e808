/*
 * Asks the platform MMS app to download an MMS by starting its TransactionService with the
 * message's Uri and transaction type 1.
 */
package com.zenmevia.android.sms.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.zenmevia.android.sms.App;

public class DownloadMmsTask extends AsyncTask<SmsMmsMessage, Void, Uri> {

	private Context context = null;
	
	public DownloadMmsTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Uri doInBackground(SmsMmsMessage... msgs) {
		try {
			final Uri msgUri = MessageManager.getMessageUri(msgs[0]);
            
			ComponentName cn = new ComponentName("com.android.mms", "com.android.mms.transaction.TransactionService");
            Intent i = new Intent();
            i.setComponent(cn);
            i.putExtra("uri", msgUri.toString());
            i.putExtra("type", 1); // TYPE_RETRIEVE_TRANSACTION = 1
            context.startService(i);
            
		} catch (Exception e) {
			App.error("Failed to start mms transaction", e);
		}
		return null;
	}

}
