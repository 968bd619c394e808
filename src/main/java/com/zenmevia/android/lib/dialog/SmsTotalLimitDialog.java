/*
 * Picker dialog for the total auto-delete SMS limit: it opens on the stored value within 1000 to
 * 50000, shows no header, and saves the confirmed number to account preferences.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

public class SmsTotalLimitDialog extends NumberPickerDialog {

    public SmsTotalLimitDialog(Context context) {
        super(
                context,
                App.getAccountPreferences().getAutoDeleteSmsTotalLimit(),
                1000,
                50000,
                1000,
                R.string.preference_auto_delete_sms_total_limit_title,
                0);
    }
    
    @Override
    public void onNumberSet(int number) {
        App.getAccountPreferences().setAutoDeleteSmsTotalLimit(number);
    }
}
