/*
 * Returns the SmsManager for a subscription id. It uses the default manager when the id is
 * INVALID_SUBSCRIPTION_ID, or when the per-subscription lookup throws or yields null.
 */
package com.zenmevia.android.lib.messaging;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

public class SmsManagerFactory {
    
    public static SmsManager createSmsManager(int subId) {
        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            SmsManager smsManager = null;
            try {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
            } catch (Exception e) {
                // The exception is only printed, and control falls through to the default manager.
                e.printStackTrace();
            }
            if (smsManager != null) {
                return smsManager;
            }

            // fall back to the default sms manager
            return SmsManager.getDefault();

        } else {
            return SmsManager.getDefault();
        }
    }

}
