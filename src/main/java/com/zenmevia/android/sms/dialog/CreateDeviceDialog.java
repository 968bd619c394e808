/*
 * Asks the user to pick an option from a radio group and press next, then reports the checked
 * button's id to an optional listener. Any click handled here dismisses the dialog.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;

public class CreateDeviceDialog extends ThemedBaseDialog implements View.OnClickListener {

    protected OnOptionSelectedListener listener;

    private RadioGroup option;
    private Button next;

    public CreateDeviceDialog(Context context) {
        super(context);

        initDialog();
    }

    protected void initDialog() {
        setContentView(R.layout.create_device_dialog);
        setTitle(R.string.create_device_title);

        next = (Button) findViewById(R.id.next);
        next.setOnClickListener(this);

        option = (RadioGroup) findViewById(R.id.option);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(next)) {
            // The id is -1 when no option is checked, and the listener receives that value
            // unchanged.
            int radio = option.getCheckedRadioButtonId();
            if (listener != null) {
                listener.onOptionSelected(radio);
            }
        }

        // Dismissal happens for any view routed here, whether or not a listener is set.
        dismiss();
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnOptionSelectedListener {
        public void onOptionSelected(int optionId);
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        // Only the next button is themed.
        theme.applyStyle(next, android.R.attr.buttonStyle, R.styleable.button);
    }
}
