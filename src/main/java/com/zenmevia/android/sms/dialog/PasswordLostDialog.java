/*
 * Asks for the account phone number and requests a password reset for it. The number is normalized
 * and checked on tap. The reset call then runs on a background thread behind a spinner the user
 * cannot cancel. The response's error code decides the outcome on the main thread: 0 shows a
 * confirmation toast, fires action 0 and closes the dialog. Anything else shows an alert titled
 * for password loss and keeps the dialog open.
 */
package com.zenmevia.android.sms.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.api.UserEndpoint;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;
import com.zenmevia.android.sms.util.AlertUtil;
import com.zenmevia.api.domain.user.UserResetPasswordResponse;

public class PasswordLostDialog extends ThemedBaseDialog {
    private EditText        editTextMsisdn;
    /**
     * Package-private, unlike the number field; applyTheme styles it.
     */
    Button                  buttonOk;

    public PasswordLostDialog(Context context) {
        super(context);
        setContentView(R.layout.password_lost_dialog);
        setTitle(context.getString(R.string.password_lost_dialog_title));

        editTextMsisdn = (EditText) findViewById(R.id.msisdn);

        buttonOk = (Button) findViewById(R.id.ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Normalized before validation, and the same value is captured for the background
                // call.
                final long msisdn = I18n.normalizeMsisdnApi(editTextMsisdn.getText().toString());

                // An invalid number shows a format alert and sends no request.
                if (!I18n.isMsisdnLoginValid(msisdn)) {
                    new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.alert_password_lost_title)
                                    .setMessage(R.string.alert_msisdn_format_wrong_text).show();
                }
                else {
                    final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getContext()
                                    .getString(R.string.progress_password_reseting_text), true);

                    new AsyncTask<Void, Void, UserResetPasswordResponse>() {
                        @Override
                        protected UserResetPasswordResponse doInBackground(Void... params) {
                            // Runs off the main thread. The whole response object is passed on so
                            // onPostExecute can read its error code there.
                            return UserEndpoint.resetPassword(msisdn);
                        }

                        @Override
                        protected void onPostExecute(UserResetPasswordResponse response) {
                            progressDialog.dismiss();
                            if (response.getErrorCode() == 0) {
                                Toast.makeText(getContext(), R.string.info_password_reseted_text, Toast.LENGTH_SHORT)
                                                .show();
                                // Listeners are notified before the dialog closes.
                                fireAction(0);

                                dismiss();
                            }
                            else {
                                AlertUtil.showDialog(getContext(), response.getErrorCode(),
                                                R.string.alert_password_lost_title);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(buttonOk, android.R.attr.buttonStyle, R.styleable.button);
    }
}
