/*
 * Background service that takes incoming SMS, WAP push SI and MMS-completed intents.
 * onStartCommand queues each intent on one handler thread, which handles them one at a time and
 * then calls stopSelfResult with that start's id. For an SMS with notifications enabled, the
 * service builds and inserts the message itself, marks it for sync and notifies. Otherwise it
 * waits, by store observer and by polling, until the message shows up as the last unread one from
 * that sender.
 */
package com.zenmevia.android.sms.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.SmsMessage;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.sync.SyncService;
import com.zenmevia.android.sms.util.MessageSyncUtil;

import java.util.List;

public class MessageService extends Service
{
	public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String ACTION_WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	public static final String ACTION_MMS_TRANSACTION_COMPLETED = "android.intent.action.TRANSACTION_COMPLETED_ACTION";
	
	/**
	 * Only WAP push intents of this content type are handled; other WAP push types fall through
	 * with no work done.
	 */
	private static final String TYPE_WAP_PUSH_SI = "application/vnd.wap.sic";
	
	private ServiceHandler serviceHandler;
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		// A single background looper, so intents are processed in arrival order and off the main
		// thread.
		HandlerThread thread = new HandlerThread("MessageService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		
		serviceHandler = new ServiceHandler(thread.getLooper());
	}
	
	@Override
	public void onDestroy()
	{
		// Quitting the looper ends the thread; any intents still queued are dropped.
		serviceHandler.getLooper().quit();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		onStartCommand(intent, 0, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The startId travels in arg1 so that handleMessage can stop the service for exactly this
		// start.
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		serviceHandler.sendMessage(msg);
		
		// Sticky, so the system may restart the service; handleMessage then ignores a null
		// redelivered intent.
		return START_STICKY;
	}
	
	private final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			int startId = msg.arg1;
			Intent intent = (Intent) msg.obj;
			
			String action = intent != null ? intent.getAction() : null;
			String type = intent != null ? intent.getType() : null;
			if (ACTION_SMS_RECEIVED.equals(action)) {
				handleSmsReceived(intent);
			} else if (ACTION_WAP_PUSH_RECEIVED.equals(action)) {
				if (TYPE_WAP_PUSH_SI.equals(type)) {
					handleWapPushSiReceived(intent);
				}
			} else if (ACTION_MMS_TRANSACTION_COMPLETED.equals(action)) {
				handleMmsTransactionCompleted(intent);
			}
			
			// stopSelfResult stops the service only if startId is the most recent start, so a
			// later queued intent keeps it alive.
			stopSelfResult(startId);
		}
	}
	
	/**
	 * handle an incoming sms message
	 * @param intent
	 */
	private void handleSmsReceived(Intent intent)
	{
		Context context = App.getContext();
		
		boolean notify = App.getAccountPreferences().isNotificationEnabled();
		SmsMessage[] receivedSMS = getMessagesFromIntent(intent);
		int pduCount = receivedSMS.length;
		if (pduCount > 0)
		{
			SmsMessage sms = receivedSMS[0];
			// Only the first PDU's class is checked; a class 0 (flash) message is logged and
			// neither stored nor notified.
			if (sms.getMessageClass().equals(SmsMessage.MessageClass.CLASS_0))
			{
				App.info("flash sms received - ignored");
			}
			else if (notify)
			{
				String body = sms.getDisplayMessageBody();
				// Multipart bodies are joined in PDU order. Afterwards sms refers to the last
				// part, whose address, reply path and service center are used below.
				for (int i = 1; i < pduCount; i++)
				{
					sms = receivedSMS[i];
					body += sms.getDisplayMessageBody();
				}
				
				String number = I18n.normalizeMsisdn(sms.getOriginatingAddress());
				SmsMmsMessage msg = new SmsMmsMessage();
				msg.setMmsMessageType(0);
				msg.setFolder(1);
				msg.setAddress(number);
				msg.setThreadId(MessageManager.getThreadIdFromCanonicalAddresses(context, new String[] {number}));
				msg.setBody(body);
				msg.setDate(System.currentTimeMillis());
				msg.setRead(false);
				msg.setReplyPathPresent(sms.isReplyPathPresent());
				msg.setSmscAddress(sms.getServiceCenterAddress());
				if (sms.getPseudoSubject().length() > 0) {
					msg.setSubject(sms.getPseudoSubject());
				}
				
				// insertMessage is expected to set the id. Only an id above 0 is recorded as a
				// SIM-origin insert for sync, and only then is a cloud sync started.
				MessageManager.insertMessage(context, msg);
				if (msg.getId() > 0) {
					MessageSyncUtil.setMessageInserted(context, msg, MessageSyncEntry.ORIGIN_SIM);
					
					if (App.getAccountPreferences().useCloudServices()) {
						SyncService.startMessageSync();
					}
				}
				
				// The notification is updated and the intent forwarded even when the insert
				// produced no id.
				MessageNotification.updateNotification(context, msg);
				broadcast(context, intent);
			}
			else
			{
				// The loop runs the task, then waits up to TIMER_PERIOD or until finish() calls
				// notify. The observer can also run it between polls. With a 10000 ms timeout that
				// gives roughly five polls at most.
				WaitForNewMessageTask waitForNewMessageTask = new WaitForNewMessageTask(getApplicationContext(), receivedSMS[0]);
				while (!waitForNewMessageTask.isFinished())
				{
					waitForNewMessageTask.run();
					synchronized (waitForNewMessageTask)
					{
						try {
							waitForNewMessageTask.wait(WaitForNewMessageTask.TIMER_PERIOD);
						} catch (InterruptedException e) {
							// ignore
						}
					}
				}
			}
		}
	}
	
	/**
	 * handle an incoming mms wap push message
	 * @param intent
	 */
	private void handleWapPushSiReceived(Intent intent)
	{
		WapPushSiMessage message = WapPushSiMessage.getFromIntent(intent);
		if (message != null && message.getUrl() != null)
		{
			SmsMmsMessage smsMmsMessage = MessageManager.storeWapPushSiMessage(getApplicationContext(), message);
			MessageNotification.updateNotification(getApplicationContext(), smsMmsMessage);
		}
	}

	/**
	 * called when an mms transaction is completed
	 * @param intent
	 */
	private void handleMmsTransactionCompleted(Intent intent)
	{
		MessageNotification.updateNotification(getApplicationContext(), true);
	}
	
	/**
	 * wait for a new sms
	 */
	private class WaitForNewMessageTask
	{
		public static final int TIMER_PERIOD = 2000;
		
		private static final int WAIT_TIMEOUT = 10000;
		private static final int MESSAGE_DATE_DELAY = 2000;
		
		private Context context;
		private SmsMessage smsMessage;
		private MessageObserver observer;
		/**
		 * Creation time, used both for the timeout and as the reference for the date window in
		 * run().
		 */
		private long date;
		private String body;
		
		private boolean finished = false;
		
		public WaitForNewMessageTask(Context context, SmsMessage smsMessage)
		{
			this.context = context;
			this.smsMessage = smsMessage;
			date = System.currentTimeMillis();
			
			observer = new MessageObserver()
			{
				@Override
				public void onChange(boolean selfChange)
				{
					// hasChanged latches, so a burst of change callbacks triggers one extra run.
					// It is cleared again when run finds no match.
					if (!hasChanged)
					{
						hasChanged = true;
						WaitForNewMessageTask.this.run();
					}
				}
			};
			MessageManager.registerObserver(context, observer);
		}
		
		/**
		 * Synchronized so that the observer callback and the polling loop never check or finish at
		 * the same time.
		 */
		public synchronized void run()
		{
			if (!finished)
			{
				SmsMmsMessage smsMmsMessage = MessageManager.getLastUnreadMessage(context, smsMessage.getOriginatingAddress());
				// A match is the same timestamp as the PDU, or a stored date later than creation
				// minus 2000 ms. For example, with the task created at t=100000, a message dated
				// 98500 matches because 98500 > 98000.
				if (smsMmsMessage != null
						&& (	smsMmsMessage.getBody().equals(body)
							|| 	smsMmsMessage.getDate() == smsMessage.getTimestampMillis()
							||	smsMmsMessage.getDate() > date - MESSAGE_DATE_DELAY))
				{
					finish();
					update(smsMmsMessage);
				}
				else if (System.currentTimeMillis() - date > WAIT_TIMEOUT)
				{
					finish();
					update(smsMmsMessage);
					App.warn("waiting for new message timed out");
				}
				else
				{
					observer.hasChanged = false;
				}
			}
		}
		
		private void update(SmsMmsMessage smsMmsMessage)
		{
			if (smsMmsMessage != null)
			{
				if (smsMmsMessage.getId() > 0) {
					MessageSyncUtil.setMessageInserted(context, smsMmsMessage, MessageSyncEntry.ORIGIN_SIM);
					
					if (App.getAccountPreferences().useCloudServices()) {
						SyncService.startMessageSync();
					}
				}
				MessageNotification.updateNotification(context, smsMmsMessage);
			}
		}
		
		public boolean isFinished()
		{
			return finished;
		}
		
		/**
		 * notify wakes the loop's wait so it exits at once; the lock is re-entrant, so calling
		 * finish from inside run is allowed.
		 */
		private void finish()
		{
			finished = true;
			MessageManager.unregisterObserver(context, observer);
			
			synchronized (this) {
				notify();
			}
		}
	}
	
	/**
	 * converts an intent into one or more sms messages
	 * @param intent
	 * @return
	 */
	public static SmsMessage[] getMessagesFromIntent(Intent intent)
	{
		// Returns null if the failure comes before the array is made. If a later PDU fails, it
		// returns an array with null slots from that point on.
		SmsMessage[] receivedSMS = null;
		
		Bundle extras = intent.getExtras();
		try
		{
			// The "pdus" extra holds one byte[] PDU per message part.
			Object[] pdus = (Object[]) (Object[]) extras.get("pdus");
			receivedSMS = new SmsMessage[pdus.length];
			for (int n = 0; n < pdus.length; n++)
			{
				byte[] byteData = (byte[]) pdus[n];
				receivedSMS[n] = SmsMessage.createFromPdu(byteData);
			}
		}
		catch (Exception e) {
			App.error("couldn't convert message from pdu", e); 
		}
		
		return receivedSMS;
	}
	
	/**
	 * broadcast an incoming sms to other receivers
	 * @param context
	 * @param intent
	 */
	private void broadcast(Context context, Intent intent)
	{
		// Clearing the component lets the query resolve every receiver for the action, not only
		// the one that was targeted.
		intent.setComponent(null);
		
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		
		// get our own priority
		int ownPriority = -1;
		for (ResolveInfo receiver : receivers)
		{
			if ("com.zenmevia.android.sms".equals(receiver.activityInfo.packageName))
			{
				ownPriority = receiver.priority;
				break;
			}
		}
		
		for (ResolveInfo receiver : receivers)
		{
			String packageName = receiver.activityInfo.packageName;
			String name = receiver.activityInfo.name;
			int priority = receiver.priority;
			
			// The stock MMS app and this app are skipped. Others get it only if their priority is
			// below this app's. For example, with own priority 999, a receiver at 500 is sent the
			// intent and one at 1000 is not. Each send first retargets the same intent object at
			// that one receiver.
			if (!"com.android.mms".equals(packageName) &&
					!"com.zenmevia.android.sms".equals(packageName)) {
				if (ownPriority == -1 || priority < ownPriority) {
					intent.setClassName(packageName, name);
					context.sendOrderedBroadcast(intent, "android.permission.RECEIVE_SMS");
				}
			}
		}
	}
}
