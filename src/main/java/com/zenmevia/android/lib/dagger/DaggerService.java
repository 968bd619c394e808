/*
 * Injects the subclass's dependencies from DaggerApp's graph in onCreate; DaggerForegroundService
 * inherits this.
 */
package com.zenmevia.android.lib.dagger;

import android.app.Service;

public abstract class DaggerService extends Service {
    
    @Override
    public void onCreate() {
        super.onCreate();
        DaggerApp.getApplicationGraph().inject(this);
    }
}
