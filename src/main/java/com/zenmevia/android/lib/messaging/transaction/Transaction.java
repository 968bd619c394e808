/*
 * Base of the MMS transactions: a subclass implements process() and getType(), and uses sendPdu,
 * getPdu and sendResponse to talk HTTP to the MMSC or to a content location. Each HTTP call first
 * asks the connectivity handler for a route to the host, then passes the proxy from the
 * transaction settings and the value of getType(). The outcome lives in the one TransactionState
 * that callers read through getState(). On an exception a subclass can call fail(), which marks it
 * FAILED with this message's uri and hands the uri to the RetryScheduler.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.zenmevia.android.lib.messaging.MmsConfig;
import com.zenmevia.android.lib.util.TelephonyUtil;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * One MMS exchange with the MMSC for the message at uri. process() runs it on the calling thread,
 * sets its state and tells the attached observers.
 */
public abstract class Transaction extends Observable
{
    private static Logger logger = Logger.getLogger(Transaction.class);

    protected final Context context;
    protected final TransactionSettings transactionSettings;
    protected final TransactionConnectivityHandler connectivityHandler;
    protected final Uri uri;
    /**
     * One state object for the whole life of the transaction; getState() hands out this same
     * instance, and its setters are package-private, so only code in this package writes it.
     */
    protected final TransactionState transactionState = new TransactionState();

    public Transaction(Context context, TransactionSettings transactionSettings,
            TransactionConnectivityHandler connectivityHandler, String uri)
    {
        this.context = context;
        this.transactionSettings = transactionSettings;
        this.connectivityHandler = connectivityHandler;
        // The uri string is parsed once here, so fail(), the retry and toString() all use the same
        // Uri.
        this.uri = Uri.parse(uri);
    }

    /**
     * The outcome is written to transactionState; fail() covers the failed case with the state,
     * the content uri and a retry.
     */
    public abstract void process();

    /**
     * @return 0 notification, 1 retrieve, 2 send, 3 read report
     */
    public abstract int getType();

    public TransactionState getState()
    {
        return transactionState;
    }

    /**
     * Posts the pdu to the url through the transaction's proxy and returns the MMSC's answer.
     */
    protected byte[] sendPdu(byte[] pdu, String url) throws IOException
    {
        // The route to the url's host is set up before the POST, with the same settings that give
        // the proxy address and port below.
        connectivityHandler.ensureRouteToHost(url, transactionSettings);
        return HttpUtils.httpConnection(context, getType(), url, pdu, HttpUtils.HTTP_POST_METHOD,
                transactionSettings.isProxySet(), transactionSettings.getProxyAddress(), transactionSettings.getProxyPort());
    }

    protected byte[] getPdu(String url) throws IOException
    {
        connectivityHandler.ensureRouteToHost(url, transactionSettings);
        // Same path as sendPdu, but a GET with a null body.
        return HttpUtils.httpConnection(context, getType(), url, null, HttpUtils.HTTP_GET_METHOD,
                transactionSettings.isProxySet(), transactionSettings.getProxyAddress(), transactionSettings.getProxyPort());
    }

    /**
     * Sends a response pdu from this phone's number; to the content location where the carrier
     * asks for it and there is one, else to the MMSC.
     */
    protected void sendResponse(GenericPdu pdu, String contentLocation) throws IOException
    {
        String lineNumber = TelephonyUtil.getLineNumber(context);
        // The From header is set only when the phone reports a line number; otherwise the pdu
        // keeps whatever From it already had.
        if (!TextUtils.isEmpty(lineNumber))
        {
            pdu.setFrom(new EncodedStringValue(lineNumber));
        }
        // The content location is used only if the caller passed one and
        // MmsConfig.getNotifyWapMMSC() is true; for example, a null location always goes to the
        // MMSC url of the settings.
        sendPdu(new PduComposer(context, pdu).make(),
                contentLocation != null && MmsConfig.getNotifyWapMMSC() ? contentLocation : transactionSettings.getMmscUrl());
    }

    /**
     * Marks the transaction failed and schedules the message for another try.
     */
    protected void fail(Exception e)
    {
        logger.warn("transaction failed: " + this, e);
        transactionState.setState(TransactionState.FAILED);
        transactionState.setContentUri(uri);
        // The retry is scheduled for the message uri whatever the kind of exception.
        RetryScheduler.getInstance(context).scheduleRetry(uri);
    }

    @Override
    public String toString()
    {
        // Used by the log line in fail(): the subclass's simple name and then the message uri.
        return getClass().getSimpleName() + " " + uri;
    }
}
