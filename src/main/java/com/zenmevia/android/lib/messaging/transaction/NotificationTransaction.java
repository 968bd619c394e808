/*
 * Processes a stored MMS notification. When auto-download is on, it fetches the message through
 * the inherited retrieve; otherwise it marks the notification for a manual download. In both cases
 * it then sends a NotifyRespInd that carries the notification's transaction id and a retrieved or
 * deferred status, sets SUCCESS, and notifies observers even when something fails.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.Context;

import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.zenmevia.android.lib.messaging.util.DownloadManager;

/**
 * Handles a just received MMS notification: downloads the message at once where automatic
 * download is allowed, else leaves it for the user, and answers the MMSC either way.
 */
public class NotificationTransaction extends RetrieveTransaction
{
    public NotificationTransaction(Context context, TransactionSettings transactionSettings,
            TransactionConnectivityHandler connectivityHandler, String uri)
    {
        super(context, transactionSettings, connectivityHandler, uri);
    }

    public static boolean allowAutoDownload()
    {
        return DownloadManager.getInstance().isAuto();
    }

    @Override
    public int getType()
    {
        return 0;
    }

    @Override
    public void process()
    {
        try
        {
            // Loads the pdu through the platform persister directly; if the pdu at this uri is not
            // a NotificationInd, the cast throws and the catch hands the error to fail.
            NotificationInd notificationInd = (NotificationInd) PduPersister.getPduPersister(context).load(uri);
            String contentLocation = new String(notificationInd.getContentLocation());

            int status;
            if (allowAutoDownload())
            {
                retrieve(contentLocation);
                // Reached only when retrieve returns without throwing, so a failed download never
                // reports the message as retrieved.
                status = PduHeaders.STATUS_RETRIEVED;
            }
            else
            {
                // the notification stays for the user to download
                DownloadManager.getInstance().markState(uri, 128);
                transactionState.setContentUri(uri);
                status = PduHeaders.STATUS_DEFERRED;
            }

            // Sent after the branch so that the MMSC gets an answer in both cases, addressed with
            // the notification's content location.
            sendResponse(new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, notificationInd.getTransactionId(), status),
                    contentLocation);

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
