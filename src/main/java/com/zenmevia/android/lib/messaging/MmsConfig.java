/*
 * Reads each MMS setting from the default SmsManager's carrier config bundle again on every call,
 * and falls back to a default when a key is missing. getCarrierConfigValues never returns null, so
 * the getters need no null checks.
 */
package com.zenmevia.android.lib.messaging;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;

import org.apache.log4j.Logger;

/**
 * MMS settings the carrier configuration of the default SIM gives: the maximum message size and
 * whether the transaction id is appended to the content location and the content location is
 * passed on with responses.
 */
public class MmsConfig {

    private static Logger logger = Logger.getLogger(MmsConfig.class);

    /**
     * Used when the carrier configuration has no size.
     */
    private static final int DEFAULT_MAX_MMS_SIZE = 300 * 1024;

    private static Bundle getCarrierConfigValues() {
        Bundle values = null;
        try {
            values = SmsManager.getDefault().getCarrierConfigValues();
        } catch (Exception e) {
            logger.info("unable to read carrier config values", e);
        }
        // Bundle.EMPTY makes every lookup below return its default value, for example false for
        // the two booleans.
        return values != null ? values : Bundle.EMPTY;
    }

    public static int getDefaultMaxMmsSize(Context context) {
        int size = getCarrierConfigValues().getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 0);
        // A missing key reads as 0, and any size of 0 or less yields 300 * 1024 = 307,200 bytes.
        return size > 0 ? size : DEFAULT_MAX_MMS_SIZE;
    }

    public static boolean getTransIdEnabled() {
        return getCarrierConfigValues().getBoolean(SmsManager.MMS_CONFIG_APPEND_TRANSACTION_ID, false);
    }

    public static boolean getNotifyWapMMSC() {
        return getCarrierConfigValues().getBoolean(SmsManager.MMS_CONFIG_NOTIFY_WAP_MMSC_ENABLED, false);
    }
}
