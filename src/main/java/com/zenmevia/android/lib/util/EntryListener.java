/*
 * Abstract callback that receives entries of type T through onEntry.
 */
package com.zenmevia.android.lib.util;

public abstract class EntryListener<T> {

    public abstract void onEntry(T entry);
}
