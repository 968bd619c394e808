/*
 * Registers the device for C2DM push messages and resends the stored registration id to the server
 * when needed. checkC2dmRegistration is the entry point: it acts only when the device supports
 * C2DM and the account has cloud services on. It then either starts a new registration or resends
 * an id whose last upload did not succeed. The registration result is not returned here, because
 * register only fires the request intent.
 */
package com.zenmevia.android.sms.net.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.api.UserUpdateDeviceThread;
import com.zenmevia.android.sms.util.SystemUtil;

/**
 * Helper methods for C2DM registration
 * 
 */
public class C2DMRegistration {
    private static final String REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";
    private static final String EXTRA_APP = "app";
    private static final String EXTRA_SENDER = "sender";

    /**
     * Does nothing when an id exists and its upload already succeeded, so repeated calls are cheap
     * and do not re-register.
     */
    public static void checkC2dmRegistration() {
        if (SystemUtil.supportsC2DM()) {
            AccountPreferences preferences = App.getAccountPreferences();
            if (preferences.useCloudServices()) {
                String c2dmId = preferences.getC2dmId();
                if (c2dmId == null) {
                    register();
                } else if (!preferences.isPushC2dmIdSuccessful()) {
                    updateRegistrationId();
                }
            }
        }
    }

    /**
     * Register for C2DM as a background task
     */
    private static void register() {
        Context context = App.getContext();
        Intent registrationIntent = new Intent(REGISTER_ACTION);
        // The empty-intent broadcast PendingIntent lets the C2DM service identify which app
        // package is registering.
        registrationIntent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        // The sender id comes from a string resource, so changing the push sender means changing
        // that resource.
        registrationIntent.putExtra(EXTRA_SENDER, context.getString(R.string.c2dm_sender_id));
        context.startService(registrationIntent);
    }
    
    /**
     * Send updated registration id to server
     */
    public static void updateRegistrationId() {
        // Each call starts a new thread, so calling this twice sends the update twice.
        UserUpdateDeviceThread updateDeviceThread = new UserUpdateDeviceThread();
        updateDeviceThread.start();
    }
}
