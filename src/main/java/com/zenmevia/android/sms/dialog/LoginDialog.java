/*
 * Signs the user in with a phone number and password. The number field is prefilled from the
 * stored account preferences. Tapping OK normalizes and checks the number, then runs a
 * UserLoginTask behind a spinner and reacts to its error code on the main thread. A successful
 * login fires action 0, starts device creation and closes the dialog, while a failure shows an
 * alert and keeps the dialog open for another try. The register link abandons the dialog and opens
 * registration.
 */
package com.zenmevia.android.sms.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.activity.CreateDeviceActivity;
import com.zenmevia.android.sms.activity.RegistrationActivity;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.api.UserLoginTask;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;
import com.zenmevia.android.sms.util.AlertUtil;

public class LoginDialog extends ThemedBaseDialog implements View.OnClickListener {
    EditText editTextMsisdn;
    EditText editTextPassword;
    TextView textViewRegister;
    Button buttonOk;

    AccountPreferences preferences;

    public LoginDialog(Context context) {
        super(context);
        setContentView(R.layout.login_dialog);
        setTitle(context.getString(R.string.login_dialog_title));

        editTextMsisdn = (EditText) findViewById(R.id.msisdn);
        editTextPassword = (EditText) findViewById(R.id.password);

        textViewRegister = (TextView) findViewById(R.id.register);
        textViewRegister.setOnClickListener(this);

        buttonOk = (Button) findViewById(R.id.ok);
        buttonOk.setOnClickListener(this);

        preferences = App.getAccountPreferences();
        editTextMsisdn.setText(preferences.getMsisdn());
    }

    public void onClick(View view) {
        if (view.equals(buttonOk)) {
            // Normalization happens before validation, so the check sees the same numeric form
            // that is sent to the login task.
            final long msisdn = I18n.normalizeMsisdnApi(editTextMsisdn.getText().toString());

            if (!I18n.isMsisdnLoginValid(msisdn)) {
                new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.alert_login_title).setMessage(R.string.alert_msisdn_format_wrong_text)
                                .show();
            }
            else {
                // The four-argument show makes a spinner the user cannot cancel, so it stays until
                // the login result arrives.
                final ProgressDialog progressDialog = ProgressDialog
                                .show(getContext(), null,
                                                getContext().getString(R.string.progress_login_text), true);

                new UserLoginTask(msisdn, editTextPassword.getText().toString()) {
                    @Override
                    protected void onPostExecute(Integer errorCode) {
                        progressDialog.dismiss();
                        if (errorCode == 0) {
                            // Order matters here: listeners hear of the login first, then device
                            // creation starts, and only then does the dialog close.
                            fireAction(0);

                            CreateDeviceActivity.createDevice(getContext());

                            dismiss();
                        }
                        else {
                            AlertUtil.showDialog(getContext(), errorCode, R.string.alert_login_title);
                        }
                    }
                }.execute();
            }
        }
        else if (view.equals(textViewRegister)) {
            // cancel rather than dismiss, so a cancel listener set on this dialog runs before
            // registration opens.
            cancel();
            getContext().startActivity(new Intent(getContext(), RegistrationActivity.class));
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(findViewById(R.id.divider1), R.attr.contentDividerStyle, R.styleable.contentDivider);
        theme.applyStyle(buttonOk, android.R.attr.buttonStyle, R.styleable.button);
    }
}
