/*
 * Lets the user pick the total SMS auto-delete limit, starting from the value in the account
 * preferences.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;

public class SmsTotalLimitDialog extends NumberPickerDialog {

	public SmsTotalLimitDialog(Context context) {
		super(context, App.getAccountPreferences().getAutoDeleteSmsTotalLimit(),
				1000, 50000, 1000, R.string.preference_auto_delete_sms_total_limit_title);
	}

	/**
	 * Writes the picked number back to the same preference that supplied the starting value.
	 */
	@Override
	public void onNumberSet(int number) {
		App.getAccountPreferences().setAutoDeleteSmsTotalLimit(number);
	}

}
