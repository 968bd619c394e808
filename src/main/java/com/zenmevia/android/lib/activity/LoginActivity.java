/*
 * Asks for the password of the phone number stored in AccountPreferences and logs in with
 * UserLoginTask. A successful login runs onLoggedIn, which reports activation as completed, opens
 * the conversation list, starts device creation and finishes. Error code 108 passes the number and
 * the typed password to ImsiChangedActivity, and other codes show an alert. The lost-password link
 * opens RegistrationActivity in password-change mode, and the results of both child screens are
 * passed up through setResult.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.registration.RegistrationActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserLoginTask;
import com.zenmevia.android.lib.util.AlertUtil;

public class LoginActivity extends Activity implements OnClickListener {
	
	private TextView msisdnText;
	private EditText editTextPassword;
	private Button buttonOk;
	private TextView textViewPasswordLost;
	private String msisdn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		
		msisdn = App.getAccountPreferences().getMsisdn();
		// Without a stored number there is nothing to log in to, so the screen closes at once and
		// the views are never looked up.
		if (msisdn == null) {
			finish();
		}
		else {
			// The normalized form is shown, used in the success toast and passed to child screens,
			// while normalizeMsisdnApi converts it again for the login request.
			msisdn = I18n.normalizeMsisdn(msisdn);
			
			msisdnText = (TextView)findViewById(R.id.msisdn);
			editTextPassword = (EditText)findViewById(R.id.password);
			buttonOk = (Button)findViewById(R.id.ok);
			buttonOk.setOnClickListener(this);
			textViewPasswordLost = (TextView)findViewById(R.id.password_lost);
			textViewPasswordLost.setOnClickListener(this);
			
			msisdnText.setText(msisdn);
		}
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

	@Override
	public void onClick(View v) {
		if (v.equals(buttonOk)) {
			// Passwords shorter than four characters are rejected before any request: three
			// characters bring up the format alert, while four go on to the login task.
			if (editTextPassword.getText().toString().length() < 4) {
				AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, null, R.string.alert_registration_title, R.string.alert_password_format_wrong_text, true);
				builder.setNegativeButton(R.string.button_ok_text, null);
				builder.show();
			}
			else {
				// The progress dialog is not cancelable and stays up until onPostExecute dismisses
				// it.
				final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.progress_login_text), true);
				new UserLoginTask(I18n.normalizeMsisdnApi(msisdn), editTextPassword.getText().toString(), true) {
					@Override
					protected void onPostExecute(Integer errorCode) {
						progressDialog.dismiss();
						if (errorCode == 0) {
							onLoggedIn();
						}
						// imsi changed
						else if (errorCode == 108) {
							Intent intent = new Intent(LoginActivity.this, ImsiChangedActivity.class);
							intent.putExtra("msisdn", LoginActivity.this.msisdn);
							intent.putExtra("password", editTextPassword.getText().toString());
							startActivityForResult(intent, R.layout.imsi_changed_activity);
						}
						else {
							AlertUtil.showDialog(LoginActivity.this, errorCode, R.string.alert_login_title, null);
						}	
					}
				}.execute();
			}
		}
		else if (v.equals(textViewPasswordLost)) {
			Intent intent = new Intent(this, RegistrationActivity.class);
			intent.putExtra("msisdn", msisdn);
			intent.putExtra("change_password", true);
			intent.putExtra("confirm_text", getString(R.string.login_password_lost_verification_text));
			startActivityForResult(intent, R.layout.registration_activity);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Layout ids serve as request codes. A RESULT_OK from either child is passed to the
		// caller, but only a successful ImsiChangedActivity goes on into onLoggedIn; every other
		// outcome, including a completed password change, closes this screen.
		if (requestCode == R.layout.registration_activity || requestCode == R.layout.imsi_changed_activity) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}
			
			if (requestCode == R.layout.imsi_changed_activity && resultCode == RESULT_OK) {
				onLoggedIn();
			}
			else {
				finish();
			}
		}
	}
	
	private void onLoggedIn() {
		BaseWelcomeActivity.notifyActivationCompleted(this);
		
		Toast.makeText(LoginActivity.this, getString(R.string.info_login_proceeded_text, msisdn), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(LoginActivity.this, ConversationListActivity.class);
		intent.putExtra("open_evernote_settings", true);
		intent.putExtra("no_device_create", true);
		startActivity(intent);
		
		// The result is set before finish so that the caller receives RESULT_OK.
		setResult(RESULT_OK);
		
		CreateDeviceActivity.createDevice(LoginActivity.this, true);
		finish();
	}
}
