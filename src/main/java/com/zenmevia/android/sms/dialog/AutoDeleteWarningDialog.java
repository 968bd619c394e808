/*
 * Warns that automatic deletion is off or set low, then walks the user through two number pickers
 * in order: first the limit, then the total limit. This dialog listens for each picker's
 * dismissal. Backing out of either picker ends the flow, and only completing the second one turns
 * auto-delete on in the account preferences.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;

public class AutoDeleteWarningDialog extends ContainerDialog implements
		View.OnClickListener, DialogInterface.OnDismissListener {

	private TextView text;
	private Button activate;
	private View close;

	private NumberPickerDialog limitDialog = null;
	private NumberPickerDialog totalLimitDialog = null;

	public AutoDeleteWarningDialog(Context context) {
		super(context, R.style.Mysms_Dialog);

		setContentView(R.layout.auto_delete_warning_dialog);
		setTitle(R.string.auto_delete_disabled_warning_title);

		activate = (Button) findViewById(R.id.activate);
		text = (TextView) findViewById(R.id.text);
		// If auto-delete is already on, the warning is about a low limit and the button offers to
		// change it; otherwise it offers to activate it.
		if (App.getAccountPreferences().isAutoDeleteEnabled()) {
			text.setText(R.string.auto_delete_low_warning_text);
			activate.setText(R.string.button_change_text);
		} else {
			text.setText(R.string.auto_delete_disabled_warning_text);
			activate.setText(R.string.button_activate_text);
		}

		close = findViewById(R.id.close);
		activate.setOnClickListener(this);
		close.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(activate)) {
			// Calling hide keeps this dialog alive, so it can chain the pickers and dismiss itself
			// at the end.
			hide();

			limitDialog = new SmsLimitDialog(getContext());
			limitDialog.setOnDismissListener(this);
			limitDialog.show();
		} else {
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This listener is only registered on NumberPickerDialogs, so the cast holds; an unset
		// value means the user left the picker without choosing.
		NumberPickerDialog d = (NumberPickerDialog) dialog;
		if (!d.isValueSet()) {
			dismiss();
		} else {
			if (d.equals(limitDialog)) {
				totalLimitDialog = new SmsTotalLimitDialog(getContext());
				totalLimitDialog.setOnDismissListener(this);
				totalLimitDialog.show();
			} else if (d.equals(totalLimitDialog)) {
				App.getAccountPreferences().setAutoDeleteEnabled(true);
				dismiss();
			}
		}
	}

}
