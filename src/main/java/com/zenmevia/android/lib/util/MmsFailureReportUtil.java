/*
 * Collects diagnostics about a failed MMS send or receive and writes them as one warning log
 * entry. The report is built as newline-separated KEY:value lines from the transaction settings,
 * the network used, the error text, app and device details, operator data and every network the
 * ConnectivityManager reports. Any exception while gathering is caught and logged as an error
 * instead of reaching the caller.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zenmevia.android.lib.messaging.transaction.TransactionSettings;

import org.apache.log4j.Logger;

public class MmsFailureReportUtil {

    private static Logger logger = Logger.getLogger(MmsFailureReportUtil.class);

    /**
     * A non-null mmscUrl takes precedence over the URL in transactionSettings. The settings and
     * network lines are left out when their argument is null, while a null lastErrorMessage is
     * written as the text null.
     */
    public static void reportFailedMmsTransaction(Context context, boolean receiving, TransactionSettings transactionSettings, String mmscUrl, NetworkInfo network, String lastErrorMessage) {
        try {
            StringBuilder reason = new StringBuilder();
            if (transactionSettings != null) {
                reason.append("MMSC-URL:").append(mmscUrl != null ? mmscUrl : transactionSettings.getMmscUrl()).append("\n");
                if (transactionSettings.isProxySet()) {
                    reason.append("MMS-PROXY:").append(transactionSettings.getProxyAddress()).append(":").append(transactionSettings.getProxyPort()).append("\n");
                }
            }
            if (network != null) {
                reason.append("MMS-NETWORK:").append(network.getTypeName()).append(", ").append(network.getSubtypeName())
                    .append(", ").append(network.getExtraInfo()).append(", ").append(network.getDetailedState()).append("\n");
            }
            reason.append("ERROR:").append(lastErrorMessage).append("\n");

            // A failed version lookup only drops the VERSION line, and the rest of the report is
            // still built.
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                reason.append("VERSION:").append(packageInfo.versionName).append("\n");
            }
            catch (Exception e) {
            }
            reason.append("OS:").append(Build.VERSION.RELEASE).append("\n");
            reason.append("MANUFACTURER:").append(Build.MANUFACTURER).append("\n");
            reason.append("MODEL:").append(Build.MODEL).append("\n");
            
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            reason.append("MCC-MNC:").append(telephonyManager.getNetworkOperator()).append("\n");
            reason.append("OPERATOR:").append(telephonyManager.getNetworkOperatorName()).append("\n");

            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            reason.append("MOBILE-DATA-ENABLED:").append(TelephonyUtil.getMobileDataEnabled(cm)).append("\n");
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                reason.append("ACTIVE-NETWORK:").append(activeNetwork.getTypeName()).append(", ").append(activeNetwork.getSubtypeName())
                    .append(", ").append(activeNetwork.getExtraInfo()).append(", ").append(activeNetwork.getDetailedState()).append("\n");
            }
            reason.append("NETWORKS:").append("\n");
            NetworkInfo[] allNetworks = cm.getAllNetworkInfo();
            // Each network gets its own indented line with the same four fields as the active
            // network line.
            for (NetworkInfo networkInfo : allNetworks) {
                reason.append("  ").append(networkInfo.getTypeName()).append(", ").append(networkInfo.getSubtypeName())
                    .append(", ").append(networkInfo.getExtraInfo()).append(", ").append(networkInfo.getDetailedState()).append("\n");
            }

            // receiving selects the MMS-Receive prefix, and otherwise MMS-Send is used.
            logger.warn((receiving ? "MMS-Receive" : "MMS-Send") + " failed - " + reason.toString());
        }
        catch (Exception e) {
            logger.error("failed to report mms issue", e);
        }
    }

}
