/*
 * Sets thread and VM StrictMode policies that detect every check the platform offers and only log
 * violations, never crashing. Call it from the thread to be watched.
 */
package com.zenmevia.android.lib.util;

import android.os.StrictMode;

/**
 * Turns on StrictMode for the calling thread and the whole process, logging every violation.
 * App reaches enable() by reflection.
 */
public class StrictModeUtil {

    public static void enable() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }
}
