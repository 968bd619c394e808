/*
 * Skips the inherited SmsReceiver handling: each broadcast only passes this receiver's own class
 * to PackageManagerUtil.disableComponent.
 */
package com.zenmevia.android.lib.messaging;

import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.util.PackageManagerUtil;

public class PrivilegedSmsReceiver extends SmsReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        PackageManagerUtil.disableComponent(context, getClass());
    }
}
