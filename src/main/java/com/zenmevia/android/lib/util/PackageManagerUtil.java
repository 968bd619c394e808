/*
 * Turns one of this app's components, given by its class, on or off through the PackageManager.
 * The class is resolved against the application context, so the ComponentName always names this
 * app's own package.
 */
package com.zenmevia.android.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerUtil {
    public static void disableComponent(Context context, Class componentClass) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getApplicationContext(), componentClass);
        // DONT_KILL_APP asks the system to apply the new state without stopping the running
        // process. The setting stays in force until one of these methods is called again.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void enableComponent(Context context, Class componentClass) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getApplicationContext(), componentClass);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
