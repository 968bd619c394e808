/*
 * Confirmation dialog that asks the user to type a verification phrase before a cloud reset may go
 * ahead. The phrase comes from a string resource and is also inserted into the info text. OK with
 * matching input fires action 0, and any other click fires action 1.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.lib.R;

public class CloudResetWarningDialog extends BaseDialog implements View.OnClickListener {
    
    private TextView teaserTextView;
    private TextView infoTextView;
    private TextView verifyTextView;
    private EditText verifyEditText;
    private Button cancelButton;
    private Button okButton;
    
    /**
     * Phrase the user must type, read once from resources and reused for the info text and the
     * check.
     */
    private String verifyText;

    public CloudResetWarningDialog(Context context) {
        super(context);
        setContentView(R.layout.cloud_reset_warning_dialog);
        
        TextView titleTextView = (TextView)findViewById(R.id.alertTitle);
        titleTextView.setText(R.string.cloud_reset_warning_dialog_title);
        
        verifyText = context.getString(R.string.cloud_reset_warning_dialog_verify_hint_text);
        
        teaserTextView = (TextView)findViewById(R.id.teaser);
        
        infoTextView = (TextView)findViewById(R.id.info);
        infoTextView.setText(context.getString(R.string.cloud_reset_warning_dialog_info_text, verifyText));
        
        verifyTextView = (TextView)findViewById(R.id.verifyText);

        verifyEditText = (EditText)findViewById(R.id.verify);
        
        cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        
        okButton = (Button)findViewById(R.id.ok);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(okButton)) {
            Editable verifyTxt = verifyEditText.getText();
            // The input is trimmed and compared ignoring case, so surrounding spaces or a
            // different case still match. A mismatch does nothing and leaves the dialog open.
            if(verifyTxt != null && verifyText.equalsIgnoreCase(verifyTxt.toString().trim())) {
                fireAction(0);
                hide();
            } 
        } else {
            // Any click other than OK, in practice cancel, reports action 1 and hides.
            fireAction(1);
            hide();
        }
    }

}
