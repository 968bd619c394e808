/*
 * Sends a text to every recipient of a conversation, either storing it locally for later resending
 * or handing it straight to MessageSendService. The public overloads fill in defaults and all
 * reach one private send. That method reports its outcome to an optional Handler as a message
 * whose what is HANDLER_CALLBACK_MESSAGE_WHAT and whose obj is a Boolean.
 */
package com.zenmevia.android.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.messaging.RoutingButtonListener;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.net.ConnectivityReceiver;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb;

public class SendSmsMessageHandler
{
	/**
	 * Receivers compare Message.what against this value to recognise send results.
	 */
	public static int HANDLER_CALLBACK_MESSAGE_WHAT = 9766;
	private Context context;
		
	public SendSmsMessageHandler(Context context)
	{
		this.context = context;
	}
	
	public void send(Conversation conversation, String message, int carrier)
	{
		// No routing update, insert broadcast on, no result callback.
		send(conversation, message, carrier, false, true, null);
	}
	
	public void send(Conversation conversation, String message, int carrier, boolean broadcastInsert)
	{
		send(conversation, message, carrier, false, broadcastInsert, null);
	}

	public void send(Conversation conversation, String message, RoutingButtonListener rbl, Handler handler)
	{
		// Both the carrier and whether to update routing come from the listener; routing is
		// updated only when the listener reports it as modified.
		send(conversation, message, rbl.getCarrier(), rbl.isModified(), true, handler);
	}

	/**
	 * Sends the message. If it is not sent via the mobile carrier and there is no
	 * connection, it is stored as pending for each recipient and resent later;
	 * otherwise it is handed to the send service.
	 * The handler, if given, is notified of the result.
	 */
	private void send(Conversation conversation, String message, int carrier, boolean updateRouting, boolean broadcastInsert, Handler handler)
	{
		// Only non-mobile carriers need a connection; the mobile carrier always takes the direct
		// path below.
		if (carrier != SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId && !ConnectivityReceiver.isConnected(context))
		{
			for (Contact recipient : conversation.getRecipients())
			{
        		// One outgoing copy per recipient, with the recipient's normalized number, the
        		// conversation's thread, the current time, and fixed type, folder and
        		// delivery-status values.
        		SmsMmsMessage msg = new SmsMmsMessage();
    			msg.setType(0);
    			msg.setFolder(2);
    			msg.setAddress(I18n.normalizeMsisdn(recipient.getNumber()));
    			msg.setThreadId(conversation.getThreadId());
    			msg.setBody(message);
    			msg.setDate(System.currentTimeMillis());
    			msg.setRead(true);
    			msg.setDeliveryStatus(35);
    			
    			if (MessageManager.insertMessage(context, msg))
    			{
    				// Messages for the MYSMS and FRIENDS connectors are marked as ignored for
    				// sync, and all others as inserted, using the given carrier.
    				if (carrier == SmsConnectorOrderDb.StaticConnector.MYSMS.carrierId || carrier == SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId)
    				{
        				MessageSyncUtil.setMessageIgnored(context, msg, carrier);
    				}
    				else
    				{
        				MessageSyncUtil.setMessageInserted(context, msg, carrier);
    				}
    			}
    			else
    			{
    				// A failed insert reports false for that recipient; the loop continues, and
    				// the true result after it is still sent.
    				sendResponse(handler, false);
    			}
			}

			// Starts resending pending messages, then broadcasts a list update for the thread so
			// that a message list can show the new entries.
			MessageSendService.startResendMessages();
			
			Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_LIST_UPDATE");
			intent.putExtra("thread_id", conversation.getThreadId());
			context.sendOrderedBroadcast(intent, null);
			
			sendResponse(handler, true);
		}
		else
		{
			// On the direct path, the result is whatever the send service reports.
			boolean ok = MessageSendService.sendMessage(carrier, MessageOutbox.REQUEST_ID_NONE, conversation, message, updateRouting, broadcastInsert);
			sendResponse(handler, ok);
		}
	}

	private void sendResponse(Handler handler, boolean sent)
	{
		if (handler != null)
		{
			handler.sendMessage(handler.obtainMessage(HANDLER_CALLBACK_MESSAGE_WHAT, Boolean.valueOf(sent)));
		}
	}
}
