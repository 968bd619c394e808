/*
 * Gates features on the running Android API level, read once into SDK_VERSION; each check compares
 * it against a named version code. It also probes two fixed paths for an su binary and turns off
 * HTTP keep-alive on old platforms.
 */
package com.zenmevia.android.sms.util;

import android.os.Build;

import java.io.File;

public class SystemUtil {
	
	/**
	 * Captured when the class loads; the device's API level does not change while the process
	 * runs.
	 */
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	
    public static final int SDK_VERSION_1_6 = Build.VERSION_CODES.DONUT;
    public static final int SDK_VERSION_2_0 = Build.VERSION_CODES.ECLAIR;
    public static final int SDK_VERSION_2_1 = Build.VERSION_CODES.ECLAIR_MR1;
    public static final int SDK_VERSION_2_2 = Build.VERSION_CODES.FROYO;
    public static final int SDK_VERSION_2_3 = Build.VERSION_CODES.GINGERBREAD;
    public static final int SDK_VERSION_3_0 = Build.VERSION_CODES.HONEYCOMB;
    public static final int SDK_VERSION_4_0 = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final int SDK_VERSION_4_1 = Build.VERSION_CODES.JELLY_BEAN;
	
	public static boolean supportsNewContactsApi() {
		return SDK_VERSION >= SystemUtil.SDK_VERSION_2_0;
	}
	
	public static boolean supportsExifInterface() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_2_0;
    }
	
	public static boolean supportsMessageLocking() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_2_0;
    }
	
	public static boolean supportsWindowFlagDismissKeyboard() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_2_0;
    }
	
	public static boolean supportsC2DM() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_2_2;
    }
	
	public static boolean hasSeenColumn() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_2_2;
    }
	
	public static boolean supportsStrictMode() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_2_3;
    }
	
	public static boolean useBiggerMessageLimit() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_4_0;
    }
	
	/**
	 * The only bounded range here: true from Eclair up to but not including Honeycomb, that is API
	 * levels 5 through 10.
	 */
	public static boolean supportsRestrictedContacts() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_2_0 && SDK_VERSION < SystemUtil.SDK_VERSION_3_0;
    }
	
	public static boolean supportsActionBar() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_3_0;
    }
	
	public static boolean fixNotificationLed() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_4_0;
    }
	
	public static boolean canAccessLogs() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_4_1;
    }
	
	public static boolean isAtLeastICS() {
        return SDK_VERSION >= SystemUtil.SDK_VERSION_4_0;
    }
	
	private static final String[] SU_BINARIES = {"/system/xbin/su", "/system/bin/su"};
	/**
	 * True as soon as either path exists; only existence is checked, not whether the file can run.
	 */
	public static boolean hasSuBinary() {
 	    boolean suBinary = false;
 		for (String suPath : SU_BINARIES) {
 			File file = new File(suPath);
 			if (file.exists()) {
 				suBinary = true; 		
 				break;
 			}
 		}
 		return suBinary;
 	}
	
	/**
	 * Sets the process-wide http.keepAlive system property, so it affects every later HTTP
	 * connection in the process; on Froyo and above the call does nothing.
	 */
	public static void disableConnectionReuseIfNecessary() {
	    // Disable HTTP keep-alive before Froyo.
	    if (SystemUtil.SDK_VERSION < SystemUtil.SDK_VERSION_2_2) {
	        System.setProperty("http.keepAlive", "false");
	    }
	}

}
