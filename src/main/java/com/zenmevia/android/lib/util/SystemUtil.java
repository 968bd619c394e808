package com.zenmevia.android.lib.util;

import android.os.Build;

import java.io.File;

public class SystemUtil {

    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Checks if this device has a su binary installed, this does not guarantee that the user
     * has super user privileges but means that he might have them if he grants the rights.
     */
    public static boolean hasSuBinary() {
        // Only the two fixed paths are checked, so a su binary anywhere else is not detected.
        for (String path : SU_BINARIES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean supportsActionBar() {
        return SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean supportsContentJobScheduling() {
        return SDK_VERSION >= Build.VERSION_CODES.N;
    }

    public static boolean supportsFlagActivityClearTask() {
        return SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean supportsGroupNotifications() {
        return SDK_VERSION >= Build.VERSION_CODES.N;
    }

    /**
     * Denied only for HTC devices below M whose model matches the listed One and M7/M8 names.
     * Every other case returns true.
     */
    public static boolean supportsMmsApi() {
        return SDK_VERSION >= Build.VERSION_CODES.M || !"HTC".equalsIgnoreCase(Build.MANUFACTURER)
                || !Build.MODEL.matches("(HTC\\ One|HTCONE|M7|HTC\\ One_M8|HTC_M8x|831C|HTC6525LVW)");
    }

    public static boolean supportsNotificationChannels() {
        return SDK_VERSION >= Build.VERSION_CODES.O;
    }

    public static boolean supportsReplyNotificationAction() {
        return SDK_VERSION >= Build.VERSION_CODES.N;
    }

    private final static String[] SU_BINARIES = {"/system/xbin/su", "/system/bin/su"};
}
