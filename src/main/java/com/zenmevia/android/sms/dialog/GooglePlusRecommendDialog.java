/*
 * Shows a +1 button for this app's store page next to a close button. The caller must call
 * initializePlusOneButton with a PlusClient and click listener to set up the +1 button, and close
 * dismisses the dialog.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;

public class GooglePlusRecommendDialog extends ThemedBaseDialog implements View.OnClickListener {

    private PlusOneButton plusOne;
    private Button close;

    public GooglePlusRecommendDialog(Context context) {
        super(context);
        setContentView(R.layout.google_plus_recommend_dialog);
        setTitle(context.getString(R.string.google_plus_recommend_dialog_title));
        
        plusOne = (PlusOneButton) findViewById(R.id.plusOne);
        close = (Button) findViewById(R.id.close);
        close.setOnClickListener(this);
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
    
    /**
     * Builds the +1 target from the store details address plus this app's package name.
     */
    public void initializePlusOneButton(PlusClient plusClient, PlusOneButton.OnPlusOneClickListener onPlusOneClickListener) {
        plusOne.initialize(plusClient, "https://play.google.com/store/apps/details?id=" + getContext().getPackageName(), onPlusOneClickListener);
    }
}
