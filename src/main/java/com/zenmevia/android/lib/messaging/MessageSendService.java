package com.zenmevia.android.lib.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.messaging.outbox.MessageOutboxDb;
import com.zenmevia.android.lib.util.RoutingUtil;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Works off send requests on its own background thread, one after the other, through the send
 * manager: a new message is queued in the outbox; a send request hands every due outbox message
 * to the send manager, which sends it by its routing; a resend request moves the messages that
 * wait for a retry to now, or sends one message again through another carrier.
 */
public class MessageSendService extends DaggerForegroundService {

	private static Logger logger = Logger.getLogger(MessageSendService.class);

	private static final String INTENT_ACTION_SEND_MESSAGE = "com.zenmevia.android.lib.SEND_MESSAGE";
	private static final String INTENT_ACTION_SEND_MESSAGES = "com.zenmevia.android.lib.INTENT_ACTION_SEND_MESSAGES";
	private static final String INTENT_ACTION_RESEND_MESSAGES = "com.zenmevia.android.lib.RESEND_MESSAGES";

	public static final String INTENT_EXTRA_MESSAGE_ID = "message_id";
	public static final String INTENT_EXTRA_CARRIER_ID = "carrier_id";
	private static final String INTENT_EXTRA_THREAD_ID = "thread_id";
	private static final String INTENT_EXTRA_ADDRESSES = "addresses";
	private static final String INTENT_EXTRA_BODY = "body";
	private static final String INTENT_EXTRA_BROADCAST_INSERT = "broadcast_insert";

	@Inject
	SendManager sendManager;

	private Looper serviceLooper;
	private Handler serviceHandler;

	/**
	 * Hands the message for every recipient of the conversation to the service, which queues it.
	 * The outbox keeps no request id, so requestId only tells that no outside request asked for it
	 * ({@link MessageOutbox#REQUEST_ID_NONE}).
	 *
	 * @return true once the message has been handed on
	 */
	public static boolean sendMessage(int carrierId, int requestId, Conversation conversation, String body, boolean updateRouting, boolean broadcastInsert) {
		Context context = App.getContext();
		String[] addresses = new String[conversation.getRecipients().size()];
		int i = 0;
		for (Contact contact : conversation.getRecipients()) {
			addresses[i++] = contact.getNumber();
		}

		if (updateRouting) {
			RoutingUtil.saveCarrier(context, conversation, carrierId);
		}

		Intent intent = new Intent(context, MessageSendService.class);
		intent.setAction(INTENT_ACTION_SEND_MESSAGE);
		intent.putExtra(INTENT_EXTRA_CARRIER_ID, carrierId);
		intent.putExtra(INTENT_EXTRA_THREAD_ID, conversation.getThreadId());
		intent.putExtra(INTENT_EXTRA_ADDRESSES, addresses);
		intent.putExtra(INTENT_EXTRA_BODY, body);
		intent.putExtra(INTENT_EXTRA_BROADCAST_INSERT, broadcastInsert);
		DaggerForegroundService.startForegroundService(context, intent, 0L);
		return true;
	}

	/**
	 * Sends the messages waiting for a retry now.
	 */
	public static void startResendMessages() {
		Context context = App.getContext();
		Intent intent = new Intent(context, MessageSendService.class);
		intent.setAction(INTENT_ACTION_RESEND_MESSAGES);
		DaggerForegroundService.startForegroundService(context, intent, 0L);
	}

	public static void cancelSend(SmsMmsMessage smsMmsMessage, MessageOutbox outbox) {
		Context context = App.getContext();
		if (smsMmsMessage != null) {
			// deleting also marks the sync entry deleted and tells the message lists
			MessageManager.deleteMessage(context, smsMmsMessage, true);
			MessageNotification.clearOutboxSendingFailedNotification(context, smsMmsMessage);
			if (outbox != null) {
				MessageOutboxDb.delete(outbox);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		HandlerThread thread = new HandlerThread(MessageSendService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		serviceLooper = thread.getLooper();
		serviceHandler = new Handler(serviceLooper) {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = (Intent) msg.obj;
				try {
					handleIntent(intent != null ? intent : new Intent(INTENT_ACTION_SEND_MESSAGES));
				} catch (Exception e) {
					logger.error("unable to handle send request", e);
				}
				stopSelf(msg.arg1);
			}
		};
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (logger.isDebugEnabled()) {
			logger.debug("handle send request: " + action);
		}

		if (INTENT_ACTION_SEND_MESSAGE.equals(action)) {
			Conversation conversation = new Conversation();
			conversation.setThreadId(intent.getLongExtra(INTENT_EXTRA_THREAD_ID, 0));
			for (String address : intent.getStringArrayExtra(INTENT_EXTRA_ADDRESSES)) {
				conversation.addRecipient(App.getContactManager().getContact(address, false));
			}

			boolean queued = sendManager.queueMessage(intent.getStringExtra(INTENT_EXTRA_BODY), conversation,
					intent.getIntExtra(INTENT_EXTRA_CARRIER_ID, -1), 0L);

			// Listeners learn about the message as soon as it is queued, before any send result.
			if (queued && intent.getBooleanExtra(INTENT_EXTRA_BROADCAST_INSERT, false)) {
				Intent sent = new Intent("com.zenmevia.android.lib.MESSAGE_SENT");
				sent.putExtra("thread_id", conversation.getThreadId());
				sent.setPackage(getPackageName());
				sendOrderedBroadcast(sent, null);
			}
		} else if (INTENT_ACTION_RESEND_MESSAGES.equals(action) && intent.hasExtra(INTENT_EXTRA_MESSAGE_ID)) {
			SmsMmsMessage message = MessageManager.getMessage(this, intent.getLongExtra(INTENT_EXTRA_MESSAGE_ID, 0), 0);
			sendManager.resendMessage(message, intent.getIntExtra(INTENT_EXTRA_CARRIER_ID, -1));
		} else if (INTENT_ACTION_RESEND_MESSAGES.equals(action)) {
			// moves the retries to now and starts a send request for them
			sendManager.scheduleService(true);
		} else {
			sendManager.processQueue();
		}
	}

	@Override
	public void onDestroy() {
		serviceLooper.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showForegroundNotification(8792, MessageNotification.getMessageSendNotification(this), getDelay(intent));

		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		serviceHandler.sendMessage(msg);
		return START_NOT_STICKY;
	}
}
