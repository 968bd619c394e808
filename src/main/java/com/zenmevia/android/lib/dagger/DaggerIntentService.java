/*
 * Injects the subclass's dependencies from DaggerApp's graph in onCreate, after super.onCreate and
 * before any intent is handled.
 */
package com.zenmevia.android.lib.dagger;

import android.app.IntentService;

public abstract class DaggerIntentService extends IntentService {
    
    public DaggerIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DaggerApp.getApplicationGraph().inject(this);
    }
}
