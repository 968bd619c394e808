/*
 * Abstract callback that receives a single entry of type T through onEntry.
 */
package com.zenmevia.android.sms.util;

public abstract class EntryListener<T>
{
    public abstract void onEntry(T entry);
}
