/*
 * Process-wide singleton: init() must run before getInstance(), which throws otherwise. It keeps
 * the application context and uses it for the roaming check and for writing an MMS row's status
 * through the content resolver.
 */
package com.zenmevia.android.lib.messaging.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

/**
 * Decides whether received MMS are downloaded at once and records the download state of an MMS
 * notification in its status: 128 not started, 129 downloading, 130 failed for now, 135 failed for
 * good.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private final Context context;

    private DownloadManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            // Storing the application context keeps the singleton from holding on to a
            // shorter-lived context; later init() calls are ignored.
            instance = new DownloadManager(context.getApplicationContext());
        }
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DownloadManager is not initialized");
        }
        return instance;
    }

    /**
     * MMS are downloaded at once except while roaming, where they wait for the user.
     */
    public boolean isAuto() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Where there is no telephony service, downloads count as automatic.
        return telephonyManager == null || !telephonyManager.isNetworkRoaming();
    }

    public void markState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.STATUS, state);
        // Updates every row the uri selects, with no further filter, and writes the status value
        // as given.
        context.getContentResolver().update(uri, values, null, null);
    }
}
