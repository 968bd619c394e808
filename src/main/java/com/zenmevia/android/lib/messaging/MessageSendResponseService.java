/*
 * Background service that receives send-result intents and hands each one to SendManager. The
 * message row id comes from the intent's data URI and the error, result and part-count values from
 * its extras. The intent action picks which SendManager handler gets them.
 */
package com.zenmevia.android.lib.messaging;

import android.content.ContentUris;
import android.content.Intent;
import android.os.IBinder;

import javax.inject.Inject;

import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dagger.DaggerIntentService;
import com.zenmevia.android.lib.manager.SendManager;

public class MessageSendResponseService extends DaggerIntentService {

	@Inject SendManager sendManager;
	
	public MessageSendResponseService() {
		super("MessageSendResponseService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Injection runs here, after super.onCreate, so sendManager is set before any intent is
		// handled.
		DaggerApp.getApplicationGraph().inject(this);
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through started intents.
        return null;
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// The row id is the last path segment of the data URI, so a URI ending in /42 gives 42.
		long messageRowId = ContentUris.parseId(intent.getData());
		int errorCode = intent.getIntExtra("errorCode", 99); 
		int resultCode = intent.getIntExtra("resultCode", 0);
		int parts = intent.getIntExtra("parts", 0);
    	
    	// An action matching none of the three branches is ignored.
    	if("com.zenmevia.android.lib.INTENT_ACTION_HANDLE_SEND_RESPONSE_SIM".equals(action))
    	{
    		sendManager.handleSendResponseSim(messageRowId, errorCode, parts);
    	}
    	else if("com.zenmevia.android.lib.INTENT_ACTION_HANDLE_SEND_RESPONSE_MMS".equals(action))
    	{
    		String mmsMessageId = intent.getStringExtra("mmsMessageId");
    		sendManager.handleSendResponseMms(messageRowId, mmsMessageId, errorCode, resultCode);
    	}
    	else if("com.zenmevia.android.lib.INTENT_ACTION_HANDLE_SEND_RESPONSE_CONNECTOR".equals(action))
    	{
    		sendManager.handleSendResponseConnector(messageRowId, errorCode);
    	}
	}
}
