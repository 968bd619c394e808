/*
 * Delivers a broadcast to every receiver the package manager resolves for the intent, by sending
 * one explicit copy of the intent to each of them.
 */
package com.zenmevia.android.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class AndroidUtil {
    
    public static void sendImplicitBroadcast(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(intent, 0);

        // Each copy names a single receiver by its package and class name. If no receivers match,
        // nothing is sent.
        for (ResolveInfo resolveInfo : matches) {
            Intent explicitIntent = new Intent(intent);
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicitIntent.setComponent(cn);
            context.sendBroadcast(explicitIntent);
        }
    }
}
