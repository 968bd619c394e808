/*
 * Warns that auto-delete is off or set low and walks the user through two number pickers in turn.
 * Activate hides this dialog and opens SmsLimitDialog; when that is dismissed with a value set,
 * SmsTotalLimitDialog follows, and only after that one also has a value is auto-delete switched
 * on. Dismissing either picker without a value, or pressing close, dismisses this dialog.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

public class AutoDeleteWarningDialog extends ContainerDialog implements View.OnClickListener,
    DialogInterface.OnDismissListener {

  private Button activate;
  private TextView text;
  private View close;
  
  private NumberPickerDialog limitDialog = null, totalLimitDialog = null;

  public AutoDeleteWarningDialog(Context context) {
    super(context, R.style.Mysms_Dialog);

    setContentView(R.layout.auto_delete_warning_dialog);
    setTitle(context.getString(R.string.auto_delete_disabled_warning_title));

    activate = (Button) findViewById(R.id.activate);
    text = (TextView) findViewById(R.id.text);
    
    // The same button activates when auto-delete is off and offers a change when it is on.
    if (App.getAccountPreferences().isAutoDeleteEnabled()) {
      text.setText(R.string.auto_delete_low_warning_text);
      activate.setText(R.string.button_change_text);
    } else {
      text.setText(R.string.auto_delete_disabled_warning_text);
      activate.setText(R.string.button_activate_text);
    }
    
    close = (View) findViewById(R.id.close);
    activate.setOnClickListener(this);
    close.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.equals(activate)) {
      // hide leaves this dialog open but invisible while the picker is on screen; it is dismissed
      // later from onDismiss.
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
    // Only the two pickers register this listener, so the cast holds.
    NumberPickerDialog d = (NumberPickerDialog)dialog;
    if (d.isValueSet() == false) {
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
