/*
 * Wraps a Bundle so the writer and the reader of a transaction request use the same keys. The
 * first constructor builds a new request holding only the type and uri; the second wraps received
 * extras for reading. MMSC url, proxy address and proxy port can only be read here.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.os.Bundle;

/**
 * A transaction request as the intent extras of TransactionService carry it: the transaction type
 * (0 notification, 1 retrieve, 2 send, 3 read report), the message uri and, optionally, the MMSC
 * and proxy to use instead of the APN's.
 */
public class TransactionBundle
{
    /**
     * These keys are the contract between both ends; renaming one means the other side no longer
     * finds the value.
     */
    private static final String TRANSACTION_TYPE = "type";
    private static final String URI = "uri";
    private static final String MMSC_URL = "mmsc-url";
    private static final String PROXY_ADDRESS = "proxy-address";
    private static final String PROXY_PORT = "proxy-port";

    private final Bundle bundle;

    public TransactionBundle(int transactionType, String uri)
    {
        bundle = new Bundle();
        bundle.putInt(TRANSACTION_TYPE, transactionType);
        bundle.putString(URI, uri);
    }

    public TransactionBundle(Bundle bundle)
    {
        this.bundle = bundle;
    }

    public int getTransactionType()
    {
        // An absent type reads as 0, the same value as a notification.
        return bundle.getInt(TRANSACTION_TYPE);
    }

    public String getUri()
    {
        return bundle.getString(URI);
    }

    public String getMmscUrl()
    {
        return bundle.getString(MMSC_URL);
    }

    public String getProxyAddress()
    {
        return bundle.getString(PROXY_ADDRESS);
    }

    public int getProxyPort()
    {
        // Reads -1 where no port was stored, the same -1 that TransactionSettings uses for no
        // port.
        return bundle.getInt(PROXY_PORT, -1);
    }
}
