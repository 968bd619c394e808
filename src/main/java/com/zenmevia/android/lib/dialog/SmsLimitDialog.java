/*
 * Picker dialog for the auto-delete SMS limit: it starts at the stored value, allows 10 to 5000,
 * shows no header, and writes the confirmed number back to account preferences.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

public class SmsLimitDialog extends NumberPickerDialog {

    public SmsLimitDialog(Context context) {
        super(
                context,
                App.getAccountPreferences().getAutoDeleteSmsLimit(),
                10,
                5000,
                50,
                R.string.preference_auto_delete_sms_limit_title,
                0);
    }
    
    @Override
    public void onNumberSet(int number) {
        App.getAccountPreferences().setAutoDeleteSmsLimit(number);
    }
}
