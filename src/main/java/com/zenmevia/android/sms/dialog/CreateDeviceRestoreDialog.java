/*
 * Offers a yes or no restore choice during device creation, reusing the CreateDeviceDialog base
 * class with its own layout. initDialog is overridden to inflate that layout and register both
 * buttons. A click passes the pressed button's view id, not an action constant, to the inherited
 * listener, then closes the dialog.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.theme.MysmsTheme;

public class CreateDeviceRestoreDialog extends CreateDeviceDialog {
    
    private Button yes;
    private Button no;
    
    public CreateDeviceRestoreDialog(Context context) {
        super(context);
    }

    @Override
    protected void initDialog() {
        setContentView(R.layout.create_device_restore_dialog);
        setTitle(R.string.create_device_title);
        yes = (Button)findViewById(R.id.restore_yes);
        no = (Button)findViewById(R.id.restore_no);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // Without a registered listener, a click only closes the dialog and the choice is lost.
        if (listener != null) {
            // Receivers must compare the id against R.id.restore_yes and R.id.restore_no.
            listener.onOptionSelected(v.getId());
        }
        dismiss();
    }
    
    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(yes, android.R.attr.buttonStyle, R.styleable.button);
        theme.applyStyle(no, android.R.attr.buttonStyle, R.styleable.button);
    }

}
