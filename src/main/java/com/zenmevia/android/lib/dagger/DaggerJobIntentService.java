/*
 * Injects the subclass's dependencies from DaggerApp's graph in onCreate, before queued work is
 * handled.
 */
package com.zenmevia.android.lib.dagger;

import androidx.core.app.JobIntentService;

public abstract class DaggerJobIntentService extends JobIntentService {
    
    @Override
    public void onCreate() {
        super.onCreate();
        DaggerApp.getApplicationGraph().inject(this);
    }
}
