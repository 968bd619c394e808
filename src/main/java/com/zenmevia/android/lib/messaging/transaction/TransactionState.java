/*
 * Holds a transaction's state (INITIALIZED, SUCCESS or FAILED) and the message uri it ended with.
 * Every access is synchronized, so a thread reading it sees what the transaction's thread last
 * wrote, and only code in this package can write it.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.net.Uri;

/**
 * Outcome of a transaction: its state and the message it ended with.
 */
public class TransactionState
{
    public static final int INITIALIZED = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;

    private int state = INITIALIZED;
    private Uri contentUri;

    public synchronized int getState()
    {
        return state;
    }

    synchronized void setState(int state)
    {
        this.state = state;
    }

    public synchronized Uri getContentUri()
    {
        return contentUri;
    }

    synchronized void setContentUri(Uri contentUri)
    {
        this.contentUri = contentUri;
    }
}
