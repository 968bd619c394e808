/*
 * On every broadcast it receives, without checking the intent's action, it sets the screen-lock
 * ringtone-played and vibrated flags in the account preferences back to false.
 */
package com.zenmevia.android.lib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;

public class ScreenUnlockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AccountPreferences accountPreferences = App.getAccountPreferences();
        accountPreferences.setPlayedRingtoneScreenlock(false);
        accountPreferences.setVibratedScreenlock(false);
    }
}
