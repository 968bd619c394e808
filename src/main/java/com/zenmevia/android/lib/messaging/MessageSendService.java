package com.zenmevia.android.lib.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.util.RoutingUtil;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Works off the outbox on its own background thread, one start request after the other: a send
 * request hands every due outbox message to the send manager, which sends it by its routing; a
 * resend request moves the messages that wait for a retry to now first.
 */
public class MessageSendService extends DaggerForegroundService {

	private static Logger logger = Logger.getLogger(MessageSendService.class);

	private static final String INTENT_ACTION_SEND_MESSAGES = "com.zenmevia.android.lib.INTENT_ACTION_SEND_MESSAGES";
	private static final String INTENT_ACTION_RESEND_MESSAGES = "com.zenmevia.android.lib.RESEND_MESSAGES";

	@Inject
	SendManager sendManager;

	private Looper serviceLooper;
	private Handler serviceHandler;

	/**
	 * Queues the message for every recipient of the conversation through the send manager. The
	 * outbox keeps no request id, so requestId only tells that no outside request asked for it
	 * ({@link MessageOutbox#REQUEST_ID_NONE}).
	 *
	 * @return true if the message was queued
	 */
	public static boolean sendMessage(int carrierId, int requestId, Conversation conversation, String body, boolean updateRouting, boolean broadcastInsert) {
		Context context = App.getContext();
		boolean queued = DaggerApp.getApplicationGraph().get(SendManager.class).queueMessage(body, conversation, carrierId, 0L);
		if (queued) {
			if (updateRouting) {
				RoutingUtil.saveCarrier(context, conversation, carrierId);
			}
			// Listeners learn about the message as soon as it is queued, before any send result.
			if (broadcastInsert) {
				Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_SENT");
				intent.putExtra("thread_id", conversation.getThreadId());
				intent.setPackage(context.getPackageName());
				context.sendOrderedBroadcast(intent, null);
			}
		}
		return queued;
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
				DaggerApp.getApplicationGraph().get(MessageOutboxDao.class).delete(outbox.getId());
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
				String action = intent != null ? intent.getAction() : null;
				if (logger.isDebugEnabled()) {
					logger.debug("handle send request: " + action);
				}
				try {
					if (INTENT_ACTION_RESEND_MESSAGES.equals(action)) {
						// moves the retries to now and starts a send request for them
						sendManager.scheduleService(true);
					} else {
						sendManager.processQueue();
					}
				} catch (Exception e) {
					logger.error("unable to process the outbox", e);
				}
				stopSelf(msg.arg1);
			}
		};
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
