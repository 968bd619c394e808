/*
 * Receivers built on this class get their fields injected from DaggerApp's graph in the
 * constructor, before onReceive runs.
 */
package com.zenmevia.android.lib.dagger;

import android.content.BroadcastReceiver;

public abstract class DaggerBroadcastReceiver extends BroadcastReceiver {
    
    public DaggerBroadcastReceiver() {
        DaggerApp.getApplicationGraph().inject(this);
    }
}
