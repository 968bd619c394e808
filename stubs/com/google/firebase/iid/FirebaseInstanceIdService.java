// Replacement for FirebaseInstanceIdService, which the served firebase-iid no longer has: a service that runs onTokenRefresh for each intent it is started with.
package com.google.firebase.iid;

import android.app.IntentService;
import android.content.Intent;

/**
 * Each start intent runs onTokenRefresh on the service's worker thread.
 */
public abstract class FirebaseInstanceIdService extends IntentService {

    public FirebaseInstanceIdService() {
        super("FirebaseInstanceIdService");
    }

    /**
     * Abstract here; in Firebase it is an empty method to override.
     */
    public abstract void onTokenRefresh();

    @Override
    protected void onHandleIntent(Intent intent) {
        onTokenRefresh();
    }
}
