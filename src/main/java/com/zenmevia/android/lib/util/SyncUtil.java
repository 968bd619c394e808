/*
 * Reads the sync_only boolean resource on the first call, caches it in a static Boolean, and
 * returns the cached value afterwards.
 */
package com.zenmevia.android.lib.util;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

public class SyncUtil {
    
    private static Boolean syncOnly;
    
    public static boolean isSyncOnly() {
        if (syncOnly == null) {
            syncOnly = App.getContext().getResources().getBoolean(R.bool.sync_only);
        }
        return syncOnly;
    }

}
