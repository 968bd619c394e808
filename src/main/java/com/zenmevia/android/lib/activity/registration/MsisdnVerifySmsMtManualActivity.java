/*
 * Lets the user type in a verification code received by SMS and checks it with the server through
 * a check-pin task. On success the activity finishes with the pin as its result code and the
 * number as the "msisdn" extra. The "fallbackMode" intent extra decides whether the failure text
 * becomes a clickable link. Clicking it returns -2 so the caller can switch to another
 * verification method.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.MsisdnVerifyCheckPinTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SupportUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckPinResponse;

public class MsisdnVerifySmsMtManualActivity extends ToolbarActivity implements OnClickListener {

    private EditText editTextCode;

    private TextView failedText;

    /**
     * Read from the intent, with 0 as the default. Modes 2 and 4 turn the failure text into a
     * link, and a nonzero mode makes that link return -2.
     */
    private int fallbackMode;

    private String msisdn;

    private Button ok;

    /**
     * Every exit returns the original number. The result code is the verified pin or -2 for
     * fallback.
     */
    private void finish(int result) {
        Intent data = new Intent();
        data.putExtra("msisdn", msisdn);
        setResult(result, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(ok) && editTextCode.getText() != null) {

            String code = editTextCode.getText().toString();
            // Accepts 4 to 8 digits, so the largest value, 99,999,999, still fits the int parse
            // below.
            if (!code.matches("\\d{4,8}")) {
                AlertDialog.Builder ad = AlertUtil.createThemedDialog(this, R.string.alert_registration_title, R.string.alert_validation_code_invalid_text, true, false);
                ad.setPositiveButton(getResources().getString(R.string.button_ok_text), null);
                ad.show();
            } else {
                final int pin = Integer.parseInt(code);
                final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.progress_verifying_code_text), true);

                MsisdnVerifyCheckPinTask checkPinTask = new MsisdnVerifyCheckPinTask(I18n.normalizeMsisdnApi(msisdn), pin) {
                    @Override
                    protected void onPostExecute(MsisdnVerifyCheckPinResponse checkPinResp) {
                        pd.dismiss();
                        // A zero error code finishes with the pin as the result code. Any other
                        // code shows an alert, and the user stays to try again.
                        if (checkPinResp.getErrorCode() == 0) {
                            finish(pin);
                        } else {
                            AlertUtil.showDialog(MsisdnVerifySmsMtManualActivity.this, checkPinResp.getErrorCode(), R.string.alert_registration_title, false);
                        }
                    }
                };
                checkPinTask.execute();

            }
        } else if (v.equals(failedText)) {
            if (fallbackMode == 0) {
                SupportUtil.contactSupport(this);
            } else {
                // Result -2 tells the caller to fall back to another method instead of treating
                // the screen as cancelled.
                finish(-2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msisdn_verify_sms_mt_manual_activity);

        initToolbar(false);
        getToolbar().setLogo(R.drawable.logo);

        Intent intent = getIntent();
        msisdn = intent.getStringExtra("msisdn");
        fallbackMode = intent.getIntExtra("fallbackMode", 0);

        editTextCode = (EditText) findViewById(R.id.code);

        failedText = (TextView) findViewById(R.id.failedText);
        // Mode 2 offers the call alternative and mode 4 the SMS-MO alternative. Both get brand
        // colour and underline so they read as links.
        if (fallbackMode == 2 || fallbackMode == 4) {

            if (fallbackMode == 2) {
                failedText.setText(getString(R.string.registration_verify_no_pin_call_text));
            } else {
                failedText.setText(getString(R.string.registration_verify_no_pin_sms_mo_text));
            }

            failedText.setTextColor(getResources().getColor(R.color.branded_text_color));
            failedText.setPaintFlags(failedText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            failedText.setOnClickListener(this);
        }

        // parseMailLink runs in every mode, including when the failure text was not replaced.
        SupportUtil.parseMailLink(this, failedText);

        ok = (Button) findViewById(R.id.ok);
        if (ok != null)
            ok.setOnClickListener(this);

    }

}
