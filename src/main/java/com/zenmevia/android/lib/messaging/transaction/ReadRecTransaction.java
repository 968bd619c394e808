/*
 * Loads a read report PDU from its uri, sends it to the MMSC, moves it to the sent box and records
 * the moved uri as the transaction's content. Any failure goes to fail, and observers are notified
 * in every case.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.Context;
import android.provider.Telephony;

import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.ReadRecInd;

/**
 * Sends a stored read report to the MMSC and moves it to the sent box.
 */
public class ReadRecTransaction extends Transaction
{
    public ReadRecTransaction(Context context, TransactionSettings transactionSettings,
            TransactionConnectivityHandler connectivityHandler, String uri)
    {
        super(context, transactionSettings, connectivityHandler, uri);
    }

    @Override
    public int getType()
    {
        return 3;
    }

    @Override
    public void process()
    {
        try
        {
            PduPersister persister = PduPersister.getPduPersister(context);
            ReadRecInd readRecInd = (ReadRecInd) persister.load(uri);

            sendResponse(readRecInd, null);

            // The move runs only after sendResponse returns, so a failed send leaves the report
            // where it was and records no new content uri.
            transactionState.setContentUri(persister.move(uri, Telephony.Mms.Sent.CONTENT_URI));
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
}
