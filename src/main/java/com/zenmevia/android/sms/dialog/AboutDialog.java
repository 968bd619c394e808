/*
 * Builds the about dialog by setting its layout and title through BaseDialog, then passes the
 * teaser text view to MailUtil.parseMailLink with the dialog's context.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.util.MailUtil;

public class AboutDialog extends BaseDialog {

	public AboutDialog(Context context) {
		super(context);

		setContentView(R.layout.about_dialog);
		setTitle(context.getString(R.string.about_dialog_title));

		TextView teaser = (TextView) findViewById(R.id.teaser);
		MailUtil.parseMailLink(getContext(), teaser);
	}
}
