/*
 * Lets the user pick the per-conversation SMS auto-delete limit, starting from the stored account
 * preference.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;

public class SmsLimitDialog extends NumberPickerDialog {

	public SmsLimitDialog(Context context) {
		super(context, App.getAccountPreferences().getAutoDeleteSmsLimit(),
				10, 5000, 50, R.string.preference_auto_delete_sms_limit_title);
	}

	/**
	 * Saves the chosen number straight into the account preferences.
	 */
	@Override
	public void onNumberSet(int number) {
		App.getAccountPreferences().setAutoDeleteSmsLimit(number);
	}

}
