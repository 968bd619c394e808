/*
 * Lets an account holder whose number is already stored sign in with a password, or go to a
 * password-reset flow. onCreate loads and normalizes the stored number and closes the screen when
 * there is none. The OK button checks the password length and runs a login task, whose result code
 * either finishes sign-in or shows an error dialog. The reset link opens the registration screen
 * in change-password mode under request code 103, and onActivityResult closes this screen when it
 * returns.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.BaseWelcomeActivity;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserLoginTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;

import java.util.Date;

public class LoginActivity extends ToolbarActivity implements View.OnClickListener {
	private String msisdn = null;
    private EditText editTextPassword;
    private Button buttonOk;
    private TextView textViewPasswordLost;

    /**
     * Runs after a login result of 0. It starts the conversation list, marks this screen's result
     * OK and closes it. The device is created only inside the subscription callback, and finish()
     * does not wait for that callback.
     */
    private void onLoggedIn() {
		BaseWelcomeActivity.notifyActivationCompleted(this);
		
		// notify user
		Toast.makeText(this, getString(R.string.info_login_proceeded_text, this.msisdn), Toast.LENGTH_SHORT).show();
		
		Intent intent = App.getIntentConversationList(this);
		intent.putExtra("open_evernote_settings", true);
		intent.putExtra("no_device_create", true);
		startActivity(intent);
		setResult(RESULT_OK);

		SubscriptionUtil.getInstance().getSubscription(new SubscriptionUtil.GetSubscriptionCallback() {
			@Override
			public void onCallback(int licenseType, Date licenseExpiryDate, int messagesRemaining) {
				CreateDeviceActivity.createDevice(LoginActivity.this, true);
			}
		});
		finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the reset request (103) is handled, and it closes the screen on any result,
        // including a cancel. RESULT_OK is passed up only when the change succeeded.
        if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                // password successfully changed
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(buttonOk)) {
        	// A password shorter than four characters is rejected locally and the server is never
        	// contacted; for example, three characters shows the format dialog and the field keeps
        	// its text.
        	if(editTextPassword.getText().toString().length() < 4) {
        		AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, R.string.alert_registration_title, R.string.alert_password_format_wrong_text, true, false);
        		builder.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	    		builder.show();
        	}
        	else {
				final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_login_text), true);
				// The request uses the API form of the number, while msisdn keeps the display form
				// used in the toast. Result 0 means success, and every other code goes to
				// AlertUtil to pick the dialog text.
				new UserLoginTask(I18n.normalizeMsisdnApi(this.msisdn), editTextPassword.getText().toString()) {
					@Override
					protected void onPostExecute(Integer result) {
						progressDialog.dismiss();
						if(result == 0) {
							onLoggedIn();
						}
						else {
							AlertUtil.showDialog(LoginActivity.this, result, R.string.alert_login_title);
						}
					}
	
				}.execute();
        	}
        }
        else if(view.equals(textViewPasswordLost)) {
    		Intent intent = new Intent(this, RegistrationActivity.class);
    		intent.putExtra("msisdn", this.msisdn);
    		intent.putExtra("change_password", true);
    		intent.putExtra("confirm_text", getString(R.string.login_password_lost_verification_text));
    		startActivityForResult(intent, 103);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);
        initToolbar(false);
        getToolbar().setLogo(R.drawable.logo);

        AccountPreferences accountPreferences = App.getAccountPreferences();
        this.msisdn = accountPreferences.getMsisdn();
        // Without a stored number there is nothing to log in to, so the screen closes before any
        // view is looked up.
        if (this.msisdn == null) {
        	finish();
        	return;
        }
        this.msisdn = I18n.normalizeMsisdn(this.msisdn);

        editTextPassword = (EditText) findViewById(R.id.password);
        buttonOk = (Button) findViewById(R.id.ok);
        buttonOk.setOnClickListener(this);
        textViewPasswordLost = (TextView) findViewById(R.id.password_lost);
        textViewPasswordLost.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
