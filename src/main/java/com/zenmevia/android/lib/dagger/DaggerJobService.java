/*
 * Injects the subclass's dependencies from DaggerApp's graph in onCreate, before any job is
 * started.
 */
package com.zenmevia.android.lib.dagger;

import android.app.job.JobService;

public abstract class DaggerJobService extends JobService {
    
    @Override
    public void onCreate() {
        super.onCreate();
        DaggerApp.getApplicationGraph().inject(this);
    }
}
