/*
 * Verifies a phone number by a call from the server that speaks a code, which the user then types
 * in. onCreate shows a confirmation dialog at once. Choosing OK starts a background request to
 * MsisdnEndpoint.verifyCall, and Cancel closes the activity. onClick checks the typed code and
 * sends it with MsisdnVerifyCheckPinTask. On success the activity finishes with the pin itself as
 * its result code.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.MsisdnEndpoint;
import com.zenmevia.android.lib.net.api.MsisdnVerifyCheckPinTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.MailUtil;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCallResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckPinResponse;

public class MsisdnVerifyCallActivity extends Activity implements View.OnClickListener {
    /**
     * Comes from the launching intent's "msisdn" extra. The prompt shows it as given, but each
     * server call passes it through I18n.normalizeMsisdnApi first.
     */
    private String msisdn;
    private EditText editTextCode;
    private TextView failedText;
    /**
     * ok submits the typed code and ok2 opens mail; either may be missing from the layout, which
     * is why onCreate checks each for null.
     */
    private Button ok;
    private Button ok2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.msisdn_verify_call_activity);

        msisdn = getIntent().getStringExtra("msisdn");

        editTextCode = (EditText) findViewById(R.id.code);

        failedText = (TextView)findViewById(R.id.failedText);
        MailUtil.parseMailLink(this, failedText);

        ok = (Button) findViewById(R.id.ok);
        if(ok != null) {
            ok.setOnClickListener(this);
        }

        ok2 = (Button) findViewById(R.id.ok2);
        if(ok2 != null) {
            ok2.setOnClickListener(this);
        }

        // The dialog appears straight away, so the call request is only sent once the user
        // confirms with OK.
        doCallVerify();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    public void onClick(View v) {
        if(v.equals(ok)) {
            String code = editTextCode.getText().toString();
            // Allows only 4 to 8 digits. The upper bound keeps Integer.parseInt inside int range,
            // because 99999999 is far below 2147483647. Leading zeros vanish on parsing, so "0042"
            // is sent as 42.
            if(!code.matches("\\d{4,8}")) {
                AlertDialog.Builder alert = AlertUtil.createThemedDialog(this, null,
                        R.string.alert_registration_title,
                        R.string.alert_validation_code_invalid_text, true);
                alert.setPositiveButton(getResources().getString(R.string.button_ok_text), null);
                alert.show();
            } else {
                final int pin = Integer.parseInt(code);
                // This indeterminate dialog blocks the screen until onPostExecute dismisses it,
                // whether the check succeeded or failed.
                final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_verifying_code_text), true);
                new MsisdnVerifyCheckPinTask(I18n.normalizeMsisdnApi(msisdn), pin) {
                    @Override
                    protected void onPostExecute(MsisdnVerifyCheckPinResponse response) {
                        progressDialog.dismiss();
                        // On success the pin goes back to the caller as the activity result code,
                        // not in an extra.
                        if(response.getErrorCode() == 0) {
                            finish(pin);
                        } else {
                            AlertUtil.showDialog(MsisdnVerifyCallActivity.this, response.getErrorCode(),
                                    R.string.alert_registration_title, null);
                        }
                    };
                }.execute();
            }
        } else if(v.equals(ok2)) {
            MailUtil.sendMail(this);
        }
    }

    /**
     * Stores resultCode and then closes. Callers pass either the verified pin or 0, which equals
     * Activity.RESULT_CANCELED.
     */
    private void finish(int resultCode) {
        setResult(resultCode);
        finish();
    }

    private void doCallVerify() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.alert_registration_title)
        .setMessage(getString(R.string.registration_verify_call_text, msisdn))
        .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog progressDialog = ProgressDialog.show(
                        MsisdnVerifyCallActivity.this, null, getString(R.string.progress_wait_text), true);
                // The network call runs on a plain thread. Its result is handed back with
                // runOnUiThread because the progress and alert dialogs may only be touched on the
                // UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        final MsisdnVerifyCallResponse resp =
                            MsisdnEndpoint.verifyCall(I18n.normalizeMsisdnApi(msisdn));

                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                // A successful request shows nothing, and the user stays on the
                                // screen to wait for the call and enter the code.
                                if(resp.getErrorCode() != 0) {
                                    AlertUtil.showDialog(
                                            MsisdnVerifyCallActivity.this, resp.getErrorCode(),
                                            R.string.alert_registration_title, null);
                                }
                            }
                        });
                    };
                }.start();
            }
        })
        .setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 0 is the same value as Activity.RESULT_CANCELED, so the caller sees a
                // cancellation.
                finish(0);
            }
        })
        .show();
    }
}
