/*
 * Wraps telephony queries: the SIM or network country code, the line number, the mobile data state
 * read by reflection, and checking or requesting the default SMS app role. The line number, mobile
 * data and default SMS checks catch exceptions and return null or false instead of throwing.
 */
package com.zenmevia.android.lib.util;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class TelephonyUtil {

    private static final Logger logger = Logger.getLogger(TelephonyUtil.class);

    /**
     * The SIM country comes first. The network country is used only when the SIM value is empty
     * and the device is not roaming. The result is upper-cased, e.g. "de" becomes "DE", or null if
     * neither source gives a value.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // query first getSimCountryIso()
        String countryCode = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(countryCode) && !telephonyManager.isNetworkRoaming()) {
            countryCode = telephonyManager.getNetworkCountryIso();
        }
        if (!TextUtils.isEmpty(countryCode)) {
            return countryCode.toUpperCase();
        } else {
            return null;
        }
    }

    /**
     * Returns null if the lookup throws, such as a SecurityException without phone permission; a
     * successful call may still return null or empty.
     */
    public static String getLineNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephonyManager.getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns if mobile data is enabled.
     * Uses reflection because there is no public api for that.
     */
    public static boolean getMobileDataEnabled(ConnectivityManager connectivityManager) {
        try {
            // Looks up the non-public getMobileDataEnabled method on the runtime class of the
            // given manager. Any failure, including the method being absent, is logged and gives
            // false.
            Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
            Method m = conmanClass.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            return (Boolean) m.invoke(connectivityManager);
        } catch (Exception e) {
            logger.info("unable to get mobile data enabled", e);
        }
        return false;
    }

    /**
     * True only when the platform's default SMS package equals this app's package; a null default
     * or any exception gives false.
     */
    public static boolean isDefaultSmsApp(Context context) {
        try {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
            return context.getPackageName().equals(defaultSmsPackage);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On Android Q and later, RoleManager launches the request only if the SMS role exists and is
     * not yet held, and the result comes back with request code 0. Earlier versions send the
     * change-default intent carrying this package name.
     */
    public static void requestDefaultSmsApp(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    logger.debug("has already default sms app role");
                } else {
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    activity.startActivityForResult(intent, 0);
                }
            }
        } else {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
            activity.startActivity(intent);
        }
    }
}
