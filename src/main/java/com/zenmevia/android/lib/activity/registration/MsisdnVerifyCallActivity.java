/*
 * Runs phone-number verification by voice call, where the user types in the code they hear.
 * Creation loads the number from the launching intent and at once shows a confirmation dialog.
 * Confirming asks the server on a worker thread to place the call, and only a failure is reported.
 * The user then enters the code, which a check-pin task checks against the server. On success the
 * activity finishes with the entered pin as its result code and the number as the "msisdn" extra,
 * so the caller reads both from the result.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.MsisdnEndpoint;
import com.zenmevia.android.lib.net.api.MsisdnVerifyCheckPinTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SupportUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCallResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckPinResponse;

public class MsisdnVerifyCallActivity extends ToolbarActivity implements OnClickListener {

    private EditText editTextCode;

    private String msisdn;

    private Button ok;

    /**
     * Builds the confirmation dialog with the number in its message. Its OK button starts the call
     * request and leaves the screen open for code entry, while Cancel closes the screen.
     */
    private void doCallVerify() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.alert_registration_title)
        .setMessage(getString(R.string.registration_verify_call_text, msisdn))
        .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final Context context = MsisdnVerifyCallActivity.this;

                // The progress dialog cannot be cancelled, so the user waits until the call
                // request returns. The endpoint call runs on its own thread, and the result comes
                // back through runOnUiThread because dialogs may only be touched on the UI thread.
                final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.progress_wait_text), true);
                new Thread() {
                    public void run() {

                        final MsisdnVerifyCallResponse resp = MsisdnEndpoint.verifyCall(I18n.normalizeMsisdnApi(msisdn));

                        runOnUiThread(new Runnable() {
                            public void run() {

                                progressDialog.dismiss();

                                // A zero error code means the call was placed, so no alert is
                                // shown and the user simply goes on to type the code.
                                if (resp.getErrorCode() != 0)
                                    AlertUtil.showDialog(MsisdnVerifyCallActivity.this, resp.getErrorCode(), R.string.alert_registration_title);
                            }
                        });
                    };
                }.start();

            }
        })
        .setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish(RESULT_CANCELED);
            }
        })
        .show();
    }

    /**
     * Every exit returns the original number as the "msisdn" extra. The result code is either a
     * standard cancel or the verified pin itself.
     */
    private void finish(int result) {
        Intent data = new Intent();
        data.putExtra("msisdn", msisdn);
        setResult(result, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any view other than the OK button are ignored, and so is a field that has no
        // text.
        if (v.equals(ok) && editTextCode.getText() != null) {

            String code = editTextCode.getText().toString();
            // Only 4 to 8 digits pass, so an empty field, letters or a ninth digit all lead to the
            // invalid-code alert.
            if (!code.matches("\\d{4,8}")) {
                AlertDialog.Builder ad = AlertUtil.createThemedDialog(this, R.string.alert_registration_title, R.string.alert_validation_code_invalid_text, true);
                ad.setPositiveButton(getResources().getString(R.string.button_ok_text), null);
                ad.show();
            } else {
                // Eight digits at most means the largest value is 99,999,999, which fits in an
                // int. Leading zeros are lost here, so "0042" becomes pin 42.
                final int pin = Integer.parseInt(code);
                final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.progress_verifying_code_text), true);

                MsisdnVerifyCheckPinTask checkPinTask = new MsisdnVerifyCheckPinTask(I18n.normalizeMsisdnApi(msisdn), pin) {
                    @Override
                    protected void onPostExecute(MsisdnVerifyCheckPinResponse checkPinResp) {
                        pd.dismiss();
                        if (checkPinResp.getErrorCode() == 0) {
                            // On success the numeric pin is passed to setResult as the result
                            // code; on any error code the user stays on the screen and may try
                            // again.
                            finish(pin);
                        } else {
                            AlertUtil.showDialog(MsisdnVerifyCallActivity.this, checkPinResp.getErrorCode(), R.string.alert_registration_title, false);
                        }
                    }
                };
                checkPinTask.execute();

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate and setContentView apply
        // content, or the framework rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msisdn_verify_call_activity);

        initToolbar(false);
        getToolbar().setLogo(R.drawable.logo);

        msisdn = getIntent().getStringExtra("msisdn");

        editTextCode = (EditText) findViewById(R.id.code);

        TextView failedText = (TextView) findViewById(R.id.failedText);
        SupportUtil.parseMailLink(this, failedText);

        ok = (Button) findViewById(R.id.ok);
        if (ok != null)
            ok.setOnClickListener(this);

        // The confirmation dialog appears as soon as the screen is built. Nothing is requested
        // from the server until the user confirms.
        doCallVerify();
    }

}
