package com.zenmevia.android.lib.messaging;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.dialog.CrmMessageDialog;
import com.zenmevia.android.sms.i18n.ConfigCountries;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.outbox.MessageOutbox;
import com.zenmevia.android.sms.messaging.outbox.MessageOutboxDb;
import com.zenmevia.android.sms.net.sync.MessageSyncAction;
import com.zenmevia.android.sms.net.sync.SyncService;
import com.zenmevia.android.sms.util.MessageSyncUtil;
import com.zenmevia.android.sms.util.RoutingUtil;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderData;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.sms.util.connectors.SmsConnectorsCache;

import de.ub0r.android.websms.connector.common.ConnectorCommand;
import de.ub0r.android.websms.connector.common.ConnectorSpec;

import java.util.ArrayList;
import java.util.List;

public class MessageSendService extends IntentService {

	private static final String INTENT_ACTION_SEND_MESSAGE = "com.zenmevia.android.sms.messaging.MessageSendService.SEND_MESSAGE";
	private static final String INTENT_ACTION_MESSAGE_SENT = "com.zenmevia.android.sms.messaging.MessageSendService.MESSAGE_SENT";
	private static final String INTENT_ACTION_SEND_PENDING_MESSAGES = "com.zenmevia.android.sms.messaging.MessageSendService.SEND_PENDING_MESSAGES";
	
	public static final String INTENT_ACTION_SHOW_SUCCESS = "com.zenmevia.android.sms.messaging.MessageSendService.SHOW_SUCCESS";
	public static final String INTENT_ACTION_SHOW_ERROR = "com.zenmevia.android.sms.messaging.MessageSendService.SHOW_ERROR";

	public static final String INTENT_EXTRA_MESSAGE_ID = "messageId";
	public static final String INTENT_EXTRA_THREAD_ID = "threadId";
    public static final String INTENT_EXTRA_UPDATE_ROUTING = "updateRouting";

	/** extra for the carrier to send with */
	private static final String INTENT_EXTRA_CARRIER_ID = "carrierId";

	/** extras for the send result */
	private static final String INTENT_EXTRA_ERROR_CODE = "errorCode";
	private static final String INTENT_EXTRA_ERROR_MESSAGE = "errorMessage";

	/** bundle extra when command is from mysms */
	private static final String BUNDLE_EXTRA_MYSMS = "sentByMysms";
    private static final String BUNDLE_EXTRA_UPDATE_ROUTING = "mysmsUpdateRouting";

	private static final String PW_LOCK_NAME = "SendWakeLock";

	private static boolean sendPendingStarted = false;

	private PowerManager.WakeLock wakeLock;

	public MessageSendService() {
		super("MessageSendService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// A partial wake lock is held from creation to destruction, so the CPU keeps running while
		// queued intents are processed.
		PowerManager powerManager = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PW_LOCK_NAME);
		wakeLock.acquire();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Guarded because the lock may already have been released, and releasing a lock that is
		// not held throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Runs at most once per process, because the flag is never reset. The 10 s delay lets the app
	 * finish starting before pending outbox entries are resent.
	 */
	public static synchronized void sendPendingMessages() {
		if (!sendPendingStarted) {
			new Thread() {

				@Override
				public void run() {
					try {
						sleep(10000);
					} catch (InterruptedException e) {
						// ignore
					}
					Context context = App.getContext();
					Intent intent = new Intent(context, MessageSendService.class);
					intent.setAction(INTENT_ACTION_SEND_PENDING_MESSAGES);
					context.startService(intent);
				}
			}.start();
			// Set by the calling thread right after start, inside the synchronized method, so
			// concurrent callers cannot start a second thread.
			sendPendingStarted = true;
		}
	}

	public static void sendMessage(int carrierId, long requestId, Conversation conversation, String body, boolean updateRouting) {
		String[] msisdns = new String[conversation.getRecipients().size()];
		int i = 0;
		for (Contact contact : conversation.getRecipients()) {
			msisdns[i++] = I18n.normalizeMsisdn(contact.getNumber());
		}
		// set thread id of the conversation
		if ((!App.getAccountPreferences().sendAsSplitThread()) || msisdns.length == 1) {
			conversation.setThreadId(MessageManager.getThreadIdFromCanonicalAddresses(App.getContext(), msisdns));
		}
		// One timestamp is shared by every per-recipient copy, so the split messages sort
		// together.
		long dateSent = System.currentTimeMillis();
		boolean createSplitMessages = (App.getAccountPreferences().sendAsSplitThread() && msisdns.length > 1);
		for (String msisdn : msisdns) {
			long threadId;
			if (createSplitMessages) {
				threadId = MessageManager.getThreadIdFromCanonicalAddresses(App.getContext(), new String[] { msisdn });
			} else {
				threadId = MessageManager.getThreadIdFromCanonicalAddresses(App.getContext(), msisdns);
			}
			sendMessage(carrierId, requestId, threadId, msisdn, body, updateRouting, -1, dateSent);
		}
	}

	public static void sendMessage(int carrierId, long requestId, String msisdn, String body, boolean updateRouting, int mysmsId, long dateSent) {
		long threadId = MessageManager.getThreadIdFromCanonicalAddresses(App.getContext(), new String[] { msisdn });
		sendMessage(carrierId, requestId, threadId, msisdn, body, updateRouting, mysmsId, dateSent);
	}

	private static void sendMessage(int carrierId, long requestId, long threadId, String msisdn, String body, boolean updateRouting, int mysmsId, long dateSent) {
		Context context = App.getContext();
		SmsMmsMessage smsMmsMessage = null;
		// Only a positive id counts as a server message. The -1 passed from the conversation path
		// always creates a new local message.
		if (mysmsId > 0) {
			// The sync lock is held from looking up the server message until the outbox entry is
			// queued, so a sync run cannot insert or register the same server message in between.
			// It is only taken when a server id is given, and released only under the same
			// condition.
			MessageSyncAction.lock("SendMessage[" + requestId + "]");
			MessageSyncEntry item = MessageSyncUtil.getServerMessage(context, mysmsId);
			if (item != null && item.getMessageId() > 0) {
				smsMmsMessage = MessageManager.getMessage(context, item.getMessageId(), 0);
			}
		}

		if (smsMmsMessage == null) {
			smsMmsMessage = new SmsMmsMessage();
			smsMmsMessage.setType(0);
			smsMmsMessage.setFolder(2);
			smsMmsMessage.setDeliveryStatus(33);
			smsMmsMessage.setAddress(msisdn);
			smsMmsMessage.setThreadId(threadId);
			smsMmsMessage.setBody(body);
			smsMmsMessage.setDate(dateSent);
			smsMmsMessage.setRead(true);
			MessageManager.insertMessage(context, smsMmsMessage);
		}

		sendMessage(carrierId, requestId, smsMmsMessage, updateRouting, mysmsId);
		if (mysmsId > 0) {
			MessageSyncAction.unlock();
		}
	}

	private static void sendMessage(int carrierId, long requestId, SmsMmsMessage message, boolean updateRouting, int mysmsId) {
		Context context = App.getContext();
		MessageSyncEntry messageSyncEntry = null;
		if (mysmsId > 0) {
			messageSyncEntry = MessageSyncUtil.getServerMessage(context, mysmsId);
		}

		// Nothing is queued when the message has no positive id, for example when the insert
		// produced no row.
		if (message.getId() > 0) {

			// A server message not yet known to sync is registered with its server id. A
			// local-only message is marked ignored, so sync does not upload it again.
			if (mysmsId > 0) {
				if (messageSyncEntry == null) {
					// message is mysms message with new id, be sure to register
					// it
					MessageSyncUtil.createMessage(context, message, mysmsId, carrierId);
				}
			} else {
				// message is no mysms message
				MessageSyncUtil.setMessageIgnored(context, message, carrierId);
			}

			MessageOutbox messageOutbox = new MessageOutbox();
			messageOutbox.setId(message.getId());
			messageOutbox.setStatus(MessageOutbox.Status.PENDING);
			messageOutbox.setRequestId(requestId);

			// The outbox row must exist before the send intent is handled. Both send paths look it
			// up and do nothing without it.
			MessageOutboxDb.insert(messageOutbox);

			Intent intent = new Intent(context, MessageSendService.class);
			intent.setAction(INTENT_ACTION_SEND_MESSAGE);
			intent.putExtra(INTENT_EXTRA_MESSAGE_ID, message.getId());
			intent.putExtra(INTENT_EXTRA_CARRIER_ID, carrierId);
            intent.putExtra(INTENT_EXTRA_UPDATE_ROUTING, updateRouting);
			context.startService(intent);

			// Listeners learn about the message as soon as it is queued, before any send result.
			broadcastMessageSent(message.getThreadId(), message.getId());
		}
	}

	public static boolean isPendingMessage(SmsMmsMessage smsMmsMessage) {
		if (smsMmsMessage != null) {
			MessageOutbox outbox = MessageOutboxDb.get(smsMmsMessage.getId());
			return (outbox != null);
		} else {
			return false;
		}
	}

	public static void cancelSend(SmsMmsMessage smsMmsMessage, MessageOutbox outbox) {
		Context context = App.getContext();
		if (smsMmsMessage != null) {
			MessageManager.deleteMessage(context, smsMmsMessage);
			MessageNotification.clearOutboxSendingFailedNotification(context, smsMmsMessage.getId());
			if (outbox != null) {
				MessageOutboxDb.delete(outbox);
			}

			SyncService.startMessageSync();
			// -1 omits message_id, so receivers only refresh the thread.
			broadcastMessageSent(smsMmsMessage.getThreadId(), -1);
		}
	}

	public static void resendMessage(Context context, SmsMmsMessage message, MessageOutbox outbox, int carrierId) {
		MessageNotification.clearOutboxSendingFailedNotification(context, message.getId());

		MessageSyncEntry messageSyncEntry = MessageSyncUtil.getMessage(context, message);
		if (messageSyncEntry != null && messageSyncEntry.getServerMessageId() > 0) {
			MessageSyncAction.lock("ResendMessage[" + messageSyncEntry.getServerMessageId() + "]");
		}
		message.setDeliveryStatus(33);
		MessageManager.updateMessage(context, message);
		MessageOutboxDb.delete(outbox);
		// A missing outbox means no request id (-1), and routing is never updated on resend. The
		// old outbox row is deleted first, and sendMessage inserts a fresh PENDING one.
		sendMessage(carrierId, outbox != null ? outbox.getRequestId() : -1, message, false, (messageSyncEntry == null ? -1 : messageSyncEntry.getServerMessageId()));
		if (messageSyncEntry != null && messageSyncEntry.getServerMessageId() > 0) {
			MessageSyncAction.unlock();
		}
	}

	private static void startHandleResult(long messageId, int errorCode, String errorMessage, boolean updateRouting) {
		Context context = App.getContext();
		Intent intent = new Intent(context, MessageSendService.class);
		intent.setAction(INTENT_ACTION_MESSAGE_SENT);
		intent.putExtra(INTENT_EXTRA_MESSAGE_ID, messageId);
		intent.putExtra(INTENT_EXTRA_ERROR_CODE, errorCode);
        intent.putExtra(INTENT_EXTRA_UPDATE_ROUTING, updateRouting);
		if (errorMessage != null) {
			intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
		}
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// Missing extras default to -1 ids, error code 0 (success) and no routing update.
		long messageId = intent.getLongExtra(INTENT_EXTRA_MESSAGE_ID, -1);
		int carrierId = intent.getIntExtra(INTENT_EXTRA_CARRIER_ID, -1);
		int errorCode = intent.getIntExtra(INTENT_EXTRA_ERROR_CODE, 0);
		String errorMessage = intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
        boolean updateRouting = intent.getBooleanExtra(INTENT_EXTRA_UPDATE_ROUTING, false);

		if (INTENT_ACTION_SEND_MESSAGE.equals(action)) {
			handleSendMessage(messageId, carrierId, updateRouting);
		} else if (INTENT_ACTION_SEND_PENDING_MESSAGES.equals(action)) {
			handleSendPendingMessages();
		} else if (INTENT_ACTION_MESSAGE_SENT.equals(action)) {
			handleSendResult(messageId, errorCode, errorMessage, updateRouting);
		}
	}

	private void handleSendMessage(long messageId, int carrierId, boolean updateRouting) {
		Context context = App.getContext();
		// Static connectors send through MessageManager. Any other carrier id must match an entry
		// in the connector order list that has a spec and a sub-connector, or a failure result is
		// queued.
		if (!SmsConnectorOrderDb.StaticConnector.isStaticConnector(carrierId)) {
			boolean connectorFound = false;
			List<SmsConnectorOrderData> connectors = SmsConnectorsCache.getConnectorOrderList();
			for (SmsConnectorOrderData orderData : connectors) {
				if (orderData.getCarrierId() == carrierId) {
					ConnectorSpec connectorSpec = SmsConnectorsCache.getConnectorSpec(orderData.getPackageName());
					if (connectorSpec != null) {
						ConnectorSpec.SubConnectorSpec subConnectorSpec = connectorSpec.getSubConnector(orderData.getSmsConnector().getSubConnectorId());
						if (subConnectorSpec != null) {
							sendMessageConnector(messageId, connectorSpec, subConnectorSpec, updateRouting);
							connectorFound = true;
						}
					}
					// Only the first entry with this carrier id is tried, even if its spec or
					// sub-connector is missing.
					break;
				}
			}
			if (!connectorFound) {
				startHandleResult(messageId, -1, context.getString(R.string.websms_connector_no_reaction), false);
			}
		} else {
			sendMessage(messageId, carrierId, updateRouting);
		}
	}

	private void sendMessage(final long messageId, int carrierId, final boolean updateRouting) {
		Context context = App.getContext();
		SmsMmsMessage message = MessageManager.getMessage(context, messageId, 0);

		if (message != null) {
			Conversation conversation = MessageManager.getConversation(context, message.getThreadId(), true);
			MessageOutbox outbox = MessageOutboxDb.get(messageId);

			if (conversation != null && outbox != null) {
				// The lock is released only from onComplete, so it stays held across the whole
				// asynchronous send and is handed back just before the result is queued as a new
				// intent.
				MessageSyncAction.lock("MessageSendService.sendMessage[" + messageId + "]");
				MessageManager.sendSmsMessage(context, message, new SendMessageListener() {

					@Override
					public void onMessageSent(SmsMmsMessage sentMessage) {
					}

					@Override
					public void onComplete(int errors, int resultCode) {
						MessageSyncAction.unlock();
						startHandleResult(messageId, resultCode, null, updateRouting);
					}
				}, carrierId);
			}
		}
	}

	private void sendMessageConnector(final long messageId, ConnectorSpec connector, ConnectorSpec.SubConnectorSpec subconnector, final boolean updateRouting) {
		Context context = App.getContext();
		SmsMmsMessage message = MessageManager.getMessage(context, messageId, 0);

		if (message != null) {
			Conversation conversation = MessageManager.getConversation(context, message.getThreadId(), true);
			MessageOutbox outbox = MessageOutboxDb.get(messageId);

			if (conversation != null && outbox != null) {
				String[] recipients = null;
				if (conversation.getRecipients() != null) {
					List<String> nrs = new ArrayList<String>();
					for (Contact contact : conversation.getRecipients()) {
						String msisdn = contact.getNumber();
						if (msisdn != null && msisdn.length() > 0) {
							// Each recipient is passed as "number <number>", for example "+431234
							// <+431234>", with the number repeated as its own display name.
							nrs.add(String.format("%s <%s>", msisdn, msisdn));
						}
					}
					recipients = nrs.toArray(new String[nrs.size()]);
				}
				if (recipients != null && recipients.length > 0) {

					// The outbox is marked SENDING only once there is at least one recipient. With
					// no usable numbers nothing is sent and the entry stays PENDING.
					outbox.setStatus(MessageOutbox.Status.SENDING);
					MessageOutboxDb.update(outbox);

					String sender = App.getAccountPreferences().getMsisdn();
					String defPrefix = "+" + ConfigCountries.getInstance().getDialPrefix();
					ConnectorCommand command = ConnectorCommand.send(subconnector.getID(), defPrefix, sender, recipients, message.getBody(), false);

					command.setMsgUris(new String[] { MessageManager.getMessageUri(message).toString() });
					command.getBundle().putBoolean(BUNDLE_EXTRA_MYSMS, true);
                    command.getBundle().putBoolean(BUNDLE_EXTRA_UPDATE_ROUTING, updateRouting);

					Intent intent = command.setToIntent(null);
					intent.setAction(connector.getPackage() + ".RUN_SEND");
					connector.setToIntent(intent);

					connector.addStatus((short) 16);
					// The final receiver runs after all connector receivers. A result other than
					// RESULT_OK means no connector accepted the command, and a failure is queued
					// with routing left unchanged.
					context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							final int r = getResultCode();
							if (r != Activity.RESULT_OK) {
								startHandleResult(messageId, -1, context.getString(R.string.websms_connector_no_reaction), false);
							}
						}
					}, null, 0, null, null);
				}
			}
		}
	}

	public static class SendResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				final ConnectorCommand command = new ConnectorCommand(intent);
				// Only send results (command type 4) carrying the mysms marker are handled.
				// Commands from other apps using the same connector are ignored.
				if (command.getType() == 4 && command.getBundle().containsKey(BUNDLE_EXTRA_MYSMS)) {
                    boolean updateRouting = command.getBundle().getBoolean(BUNDLE_EXTRA_UPDATE_ROUTING, false);
					final ConnectorSpec connectorSpec = new ConnectorSpec(intent);
					// The message id comes back through the message URI attached when the command
					// was sent. Its last path segment is the row id.
					long messageId = ContentUris.parseId(Uri.parse(command.getMsgUris()[0]));

					String errorMessage = connectorSpec.getErrorMessage();
					int errorCode = 0;
					if (connectorSpec.hasStatus((short) 32)) {
						errorCode = -1;
					}
					MessageSendService.startHandleResult(messageId, errorCode, errorMessage, updateRouting);
				}
			} catch (Exception e) {
				App.error("failed to handle send result", e);
			}
		}
	}

	/**
	 * Runs on the service worker thread as a queued MESSAGE_SENT intent, never directly from the
	 * send callback. Nothing happens unless the message, its conversation, the outbox row and the
	 * sync entry all still exist, so a result for a cancelled message (outbox deleted) is dropped.
	 */
	private void handleSendResult(long messageId, int errorCode, String errorMessage, boolean updateRouting) {
		Context context = App.getContext();
		MessageOutbox outbox = MessageOutboxDb.get(messageId);

		SmsMmsMessage message = MessageManager.getMessage(context, messageId, 0);
		if (message != null) {
			Conversation conversation = MessageManager.getConversation(context, message.getThreadId(), true);
			MessageSyncEntry sync = MessageSyncUtil.getMessage(context, message);

			if (conversation != null && outbox != null && sync != null) {
				MessageSyncAction.lock("MessageSendService.handleSendResult[" + messageId + "]");
				// For this sync operation, the sync record is replaced with an inserted one that
				// keeps the same origin.
				if (sync.getOperation() == -2) {
					MessageSyncUtil.delete(context, message);
					MessageSyncUtil.setMessageInserted(context, message, sync.getOrigin());
				}

				if (errorCode != 0) {
					outbox.setStatus(MessageOutbox.Status.FAILED);
					outbox.setErrorCode(errorCode);
					outbox.setErrorMessage(errorMessage);
					MessageOutboxDb.update(outbox);
					message.setDeliveryStatus(34);
					MessageManager.updateMessage(context, message);
					Intent intent = new Intent(MessageSendService.INTENT_ACTION_SHOW_ERROR);
					intent.putExtra(MessageSendService.INTENT_EXTRA_THREAD_ID, conversation.getThreadId());
					intent.putExtra(MessageSendService.INTENT_EXTRA_MESSAGE_ID, messageId);
					// Ordered broadcast: an open screen can take SHOW_ERROR by setting RESULT_OK.
					// Only when nobody does so is the failure shown as a notification.
					context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							int r = getResultCode();
							if (r != Activity.RESULT_OK) {
								MessageNotification.showOutboxSendingFailedNotification(context, conversation.getThreadId(), message);
							}
						}
					}, null, 0, null, null);
				} else {
					MessageOutboxDb.delete(outbox);
					Intent intent = new Intent(MessageSendService.INTENT_ACTION_SHOW_SUCCESS);
					intent.putExtra(MessageSendService.INTENT_EXTRA_THREAD_ID, conversation.getThreadId());
					intent.putExtra(MessageSendService.INTENT_EXTRA_MESSAGE_ID, messageId);
					// Same pattern for success: if no receiver claims SHOW_SUCCESS with RESULT_OK,
					// a toast is shown instead.
					context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							int r = getResultCode();
							if (r != Activity.RESULT_OK) {
								Toast.makeText(context, R.string.info_sms_send_text, Toast.LENGTH_SHORT).show();
							}
						}
					}, null, 0, null, null);
					message.setFolder(2);
					// The delivery status is reset only for sends whose origin is not a static
					// connector.
					if (!SmsConnectorOrderDb.StaticConnector.isStaticConnector(sync.getOrigin())) {
						message.setDeliveryStatus(-1);
					}
					MessageManager.updateMessage(context, message);
					App.getContactManager().markAsContacted(App.getContactManager().getContact(message.getAddress(), false));
					CrmMessageDialog.checkCrmEvent(context, 1);
                    // Routing is stored only when the original request asked for it. Connector
                    // failures that never got a reply pass false, so they never change routing.
                    if (updateRouting) {
                        RoutingUtil.saveCarrier(context, conversation, sync.getOrigin());
                    }
				}
				// Unlock comes before the message sync is started, so the sync can take the lock
				// itself.
				MessageSyncAction.unlock();
				SyncService.startMessageSync();
				broadcastMessageSent(message.getThreadId(), -1);
			}
		}
	}

	private void handleSendPendingMessages() {
		Context context = App.getContext();
		List<MessageOutbox> messages = MessageOutboxDb.getPendingMessages();
		for (MessageOutbox message : messages) {
			SmsMmsMessage smsMmsMessage = MessageManager.getMessage(context, message.getId(), 0);
			if (smsMmsMessage != null) {
				MessageSyncEntry sync = MessageSyncUtil.getMessage(context, smsMmsMessage);

				// only reschedule messages where sync is available
				if (sync != null) {
					Intent intent = new Intent(context, MessageSendService.class);
					intent.setAction(INTENT_ACTION_SEND_MESSAGE);
					intent.putExtra(INTENT_EXTRA_MESSAGE_ID, message.getId());
					intent.putExtra(INTENT_EXTRA_CARRIER_ID, sync.getOrigin());
					context.startService(intent);
				}
			}
		}
	}

	private static void broadcastMessageSent(long threadId, long messageId) {
		Context context = App.getContext();
		Intent intent = new Intent("com.zenmevia.android.sms.MESSAGE_SENT");
		intent.putExtra("thread_id", threadId);
		// Non-positive ids are left out, so receivers treat the broadcast as a thread-level
		// refresh.
		if (messageId > 0) {
			intent.putExtra("message_id", messageId);
		}
		context.sendOrderedBroadcast(intent, null);
	}
}
