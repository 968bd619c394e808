/*
 * Shows a themed dialog whose layout holds a teaser text that is filled in through I18n rather
 * than plain resources.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;

public class RatesDialog extends ThemedBaseDialog {

	public RatesDialog(Context context) {
		super(context);

		setContentView(R.layout.rates_dialog);
		setTitle(context.getString(R.string.rates_dialog_title));

		TextView teaser = (TextView) findViewById(R.id.teaser);
		teaser.setText(I18n.getString(context, R.string.rates_dialog_teaser_text));
	}

	/**
	 * Does nothing, so theme changes leave this dialog's views as the layout styled them.
	 */
	@Override
	public void applyTheme(MysmsTheme theme) {
		
	}
}
