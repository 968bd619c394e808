/*
 * SMS broadcast receiver that passes every received intent to SmsReceiver's handler with the
 * privilege flag set to true.
 */
package com.zenmevia.android.lib.messaging;

import android.content.Context;
import android.content.Intent;

public class DefaultSmsReceiver extends SmsReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveWithPrivilege(context, intent, true);
    }
}
