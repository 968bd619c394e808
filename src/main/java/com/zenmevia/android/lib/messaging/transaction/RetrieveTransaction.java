/*
 * Fetches the MMS that a stored notification points to, using the content location read from the
 * notification's row. process calls retrieve, which downloads and parses the PDU, stores it in the
 * inbox unless a message with the same id is already there, and deletes the notification. process
 * then acknowledges the download and marks the transaction SUCCESS. NotificationTransaction reuses
 * retrieve for auto-download, and on every path errors go to fail and observers are notified.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.AcknowledgeInd;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.RetrieveConf;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.listener.ListenerService;
import com.zenmevia.android.lib.messaging.util.DownloadManager;
import com.zenmevia.android.lib.util.CompatUtil;
import com.zenmevia.android.lib.util.MessageUtil;

import java.io.IOException;

/**
 * Downloads the MMS a stored notification points to, stores it in the inbox in place of the
 * notification and acknowledges it to the MMSC.
 */
public class RetrieveTransaction extends Transaction
{
    public RetrieveTransaction(Context context, TransactionSettings transactionSettings,
            TransactionConnectivityHandler connectivityHandler, String uri)
    {
        super(context, transactionSettings, connectivityHandler, uri);
    }

    /**
     * A retrieved message is a duplicate when a retrieved MMS with its message id is stored
     * already; a message without an id never is.
     */
    public static boolean isDuplicateMessage(Context context, RetrieveConf retrieveConf)
    {
        // Turned into text with the platform default charset and compared with the message id of
        // stored rows whose message type marks them as retrieved messages.
        byte[] rawMessageId = retrieveConf.getMessageId();
        if (rawMessageId != null)
        {
            Cursor cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI,
                    new String[] { Telephony.Mms._ID },
                    Telephony.Mms.MESSAGE_ID + "=? AND " + Telephony.Mms.MESSAGE_TYPE + "=?",
                    new String[] { new String(rawMessageId), Integer.toString(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) }, null);
            // A null cursor counts as no duplicate, so in that case the message is stored.
            if (cursor != null)
            {
                try
                {
                    return cursor.getCount() > 0;
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        return false;
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public void process()
    {
        try
        {
            String contentLocation = MessageUtil.getMmsContentLocation(context, uri);
            RetrieveConf retrieveConf = retrieve(contentLocation);

            byte[] transactionId = retrieveConf.getTransactionId();
            // Without a transaction id no acknowledgement is sent, but the transaction still ends
            // as SUCCESS.
            if (transactionId != null)
            {
                sendResponse(new AcknowledgeInd(PduHeaders.CURRENT_MMS_VERSION, transactionId), contentLocation);
            }

            transactionState.setState(TransactionState.SUCCESS);
        }
        catch (Exception e)
        {
            fail(e);
        }
        finally
        {
            notifyObservers();
        }
    }

    /**
     * Downloads the message from the content location and stores it, unless it is a duplicate; the
     * notification is deleted either way. The stored message becomes the transaction's content.
     */
    protected RetrieveConf retrieve(String contentLocation) throws IOException, MmsException
    {
        // Set before any network work, so this state stays in place even if the download below
        // throws.
        DownloadManager.getInstance().markState(uri, 129);

        // getPdu fetches the raw bytes; a parse that returns null, or a pdu of any other type, is
        // rejected by the check that follows.
        GenericPdu pdu = CompatUtil.getPduParser(getPdu(contentLocation)).parse();
        if (pdu == null || pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)
        {
            throw new MmsException("invalid m-retrieve.conf pdu - " + (pdu != null ? "message type: " + pdu.getMessageType() : "null pdu"));
        }
        RetrieveConf retrieveConf = (RetrieveConf) pdu;

        // Stays the notification's uri when the message is a duplicate, because nothing new is
        // stored in that case.
        Uri contentUri = uri;
        if (!isDuplicateMessage(context, retrieveConf))
        {
            // pause the listener while the pdu is persisted
            ListenerService.stopListening();
            // The finally block restarts the listener even when persisting or the date update
            // throws.
            try
            {
                // Stored in the inbox with createThreadId and groupMmsEnabled both true, and no
                // pre-opened files.
                contentUri = CompatPduPersister.getPduPersister(context).persist(retrieveConf,
                        Telephony.Mms.Inbox.CONTENT_URI, true, true, null);

                if (!App.getAccountPreferences().useServerTimestamp())
                {
                    // The MMS date column holds seconds.
                    ContentValues values = new ContentValues(1);
                    // Dividing milliseconds by 1000 drops the fraction, so 12,345,678 ms becomes
                    // 12,345 s.
                    values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L);
                    context.getContentResolver().update(contentUri, values, null, null);
                }
            }
            finally
            {
                ListenerService.startListening();
            }
        }

        // Looked up by the id at the end of the notification's uri; if that row is already gone,
        // nothing is deleted.
        SmsMmsMessage notification = MessageManager.getMessage(context, ContentUris.parseId(uri), 1);
        if (notification != null)
        {
            MessageManager.deleteMessage(context, notification, true, false);
        }

        // Set only after storing and deleting, so if anything earlier throws, the transaction's
        // content uri stays unchanged.
        transactionState.setContentUri(contentUri);
        return retrieveConf;
    }
}
