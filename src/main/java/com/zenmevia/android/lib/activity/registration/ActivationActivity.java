/*
 * Collects a phone number through a country chooser and an input mask, checks its format, then
 * asks the server through a login call with no password whether an account already exists for it.
 * Depending on the error code, it starts number verification, opens the login screen, or finishes
 * with result 1000 when the prefilled number is already activated. When the screen is created, it
 * prefills the number from the SIM line number, the "msisdn" intent extra, or the stored account
 * number, and shapes the mask by dial prefix. The `number` field carries the typed text across
 * mask rebuilds, because every rebuild writes `number` back into the view.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.lib.util.SystemUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.android.lib.view.CountryChooserView;
import com.zenmevia.android.lib.view.InputMaskView;

import org.apache.log4j.Logger;

public class ActivationActivity extends RegistrationActivity implements CountryChooserView.OnCountrySelectListener {

	private static Logger logger = Logger.getLogger(ActivationActivity.class);
	
	private View webVerify;
	private View editable;
	private CountryChooserView countryChooser;
	private InputMaskView inputMaskView;
	private Button buttonOk;

	private boolean registrationDisabled;
	private String registrationKey = null;
	private String prefillMsisdn = null;
	
	private String number;
	
	private boolean checkInput() {
		String msisdn = getMsisdn();
		
		String dialPrefix = countryChooser.getDialPrefix();
		
		// check if number has a valid format for the USA
		boolean inputCheck = 
			// check if it's only 10 digits if USA was chosen
			(dialPrefix != null && Integer.valueOf(dialPrefix) == 1 && 
					(msisdn.length() != 12
					|| (msisdn.substring(2, 3)).equals("0")
					|| (msisdn.substring(2, 3)).equals("1")
					|| (msisdn.substring(5, 6)).equals("0")
					|| (msisdn.substring(5, 6)).equals("1")
					|| (msisdn.substring(5, 8)).equals("555")));
		// Any rejection, either from the general I18n rule or from the dial-prefix-1 rule above,
		// shows a dialog and stops the flow.
		if (!I18n.isMsisdnAllowed(msisdn, false) || inputCheck) {
			// show error message
			AlertDialog.Builder dialog = AlertUtil.createThemedDialog(this, R.string.alert_registration_title, R.string.alert_msisdn_format_wrong_text, true, false);
			dialog.setNegativeButton(R.string.button_cancel_text, null);
			dialog.show();
			return false;
		}
		return true;
	}
	
	/**
	 * Runs the login probe on an AsyncTask behind a progress dialog that cannot be cancelled. The
	 * result is handled on the UI thread, where the dialog is dismissed first.
	 */
	private void checkMsisdn() {
		if (!checkInput()) {
			return;
		}
		final String msisdn = getMsisdn();
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_check_account_text), true, false);
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return UserEndpoint.login(I18n.normalizeMsisdnApi(msisdn), null).getErrorCode();
			}
			@Override
			protected void onPostExecute(Integer errorCode) {
				progressDialog.dismiss();
				AccountPreferences accountPreferences = App.getAccountPreferences();
				// Code 107 starts verification. If the "registration_disabled" extra was set, it
				// only shows an error dialog instead.
				if (errorCode == 107) {
					if(registrationDisabled) {
						AlertUtil.showDialog(ActivationActivity.this, 107, R.string.alert_login_title);
					} else {
						// Clears the welcome flag before a new verification. The 101 branch below
						// sets it to true instead.
						accountPreferences.setWelcomeMessageInserted(false);
						doMsisdnVerify(msisdn);
					}
				} else if (errorCode == 101) {
					// Stores the number with a null password, so the login screen can start from
					// it.
					accountPreferences.setMsisdnPassword(msisdn, null);
					accountPreferences.setWelcomeMessageInserted(true);
					// When the user kept the number that the caller passed in, the screen finishes
					// with result 1000 instead of asking for a login.
					if (TextUtils.equals(msisdn, prefillMsisdn)) {
						// number has already been activated
						setResult(1000);
						finish();
					} else {
						// go to login
						Intent intent = new Intent(ActivationActivity.this, LoginActivity.class);
						startActivityForResult(intent, 101);
					}
				} else {
					AlertUtil.showDialog(ActivationActivity.this, errorCode, R.string.alert_registration_title);
				}				
			}
		}.execute();
	}
	
	private String getMsisdn() {
		return I18n.normalizeMsisdn(countryChooser.getCountryCode(), inputMaskView.getText());
	}
	
	private void handleOk() {
		checkMsisdn();
	}
	
	private void updateInputMaskView() {
		updateInputMaskView(0);
	}
	
	private void updateView() {
		editable.setVisibility(registrationKey == null ? View.VISIBLE : View.GONE);
		webVerify.setVisibility(registrationKey == null ? View.GONE : View.VISIBLE);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful login (request 101) is passed on to this screen's caller. Results from
		// request 1 go to doRegistration: 0 for RESULT_OK and the code itself for positive codes.
		// -4 shows the not-possible notice, and any other code, including RESULT_CANCELED (0), is
		// ignored.
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if(requestCode == 1) {
			if(resultCode == RESULT_OK) {
				doRegistration(0, data);
			} else if(resultCode > 0) { // positive result codes are error codes
				doRegistration(resultCode, data);
			} else if(resultCode == -4) {
				showRegistrationNotPossible();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(buttonOk)) {
			handleOk();
		} 
	}
	
	@Override
	public void onCountrySelect(String countryCode, int dialPrefix) {
		// The current text is saved into `number` before the mask is rebuilt, so the digits
		// already typed survive a country change.
		countryChooser.setCountryCode(countryCode);
		number = inputMaskView.getText();
		updateInputMaskView(dialPrefix);
	}

	@Override
	protected void onCreateSuper(Bundle icicle) {
		setContentView(R.layout.activation_activity);
		
		initToolbar(false);
		getToolbar().setLogo(R.drawable.logo);
		
		webVerify = findViewById(R.id.webVerify);		
		editable = findViewById(R.id.editable);
		
		inputMaskView = (InputMaskView)findViewById(R.id.msisdn);
		buttonOk = (Button)findViewById(R.id.ok);
		buttonOk.setOnClickListener(this);
		
		countryChooser = (CountryChooserView)findViewById(R.id.countryChooser);
		countryChooser.setOnCountrySelectListener(this);
		
		String lineNumberStr = TelephonyUtil.getLineNumber(this);
		if (logger.isDebugEnabled()) {
			logger.debug("ActivationActivity - lineNumber: " + lineNumberStr);
		}
		
		// A SIM number that does not pass the login check is discarded, so the later fallbacks
		// apply.
		if (lineNumberStr != null) {
			lineNumberStr = I18n.normalizeMsisdn(lineNumberStr);
			if (!I18n.isMsisdnLoginValid(lineNumberStr)) {
				lineNumberStr = null;
			}
		}

		Intent intent = getIntent();
		
		// get prefill number
		prefillMsisdn = intent.getStringExtra("msisdn");
		registrationDisabled = intent.getBooleanExtra("registration_disabled", false);

		// set msisdn
		if (lineNumberStr == null || SystemUtil.hasSuBinary()) {
			if(prefillMsisdn != null && I18n.isMsisdnAllowed(prefillMsisdn, false)) {
				lineNumberStr = prefillMsisdn;
			}
		}
		if (lineNumberStr == null) {
			lineNumberStr = App.getAccountPreferences().getMsisdn();
		}
		
		boolean validCountryCodeSet = false;
		if (lineNumberStr != null && I18n.isMsisdnAllowed(lineNumberStr, false)) {
			// The country comes from the number itself, and falls back to the telephony country.
			String countryIso = ConfigCountries.getInstance().getCountryCodeByMsisdn(lineNumberStr);
			if (countryIso == null) {
				countryIso = TelephonyUtil.getCountryCode(this);
			}
			if (countryIso != null) {
				countryChooser.setCountryCode(countryIso);
				// Continues only if the chooser now reports the same code that was just set.
				if (countryIso.equals(countryChooser.getCountryCode())) {
					String inputDialprefix = countryChooser.getDialPrefix();
					// Strips the "+" and the dial prefix. For example, "+4915112345678" with
					// prefix "49" leaves "15112345678" for the field.
					if (lineNumberStr.startsWith("+" + inputDialprefix)) {
						number = lineNumberStr.substring(inputDialprefix.length() + 1);
						updateInputMaskView(Integer.valueOf(inputDialprefix));
						buttonOk.requestFocus();
						validCountryCodeSet = true;
					}
				}
			}
		}
		// Otherwise the mask is built with prefix 0, which means no mask, and the field gets
		// whatever `number` holds, possibly null.
		if (!validCountryCodeSet) {
			updateInputMaskView();
		}
		updateView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The SMS permission is checked on every resume, with request code 255.
		PermissionUtil.checkSmsPermission(this, 255);
	}

	/**
	 * Prefix 1 gets the ###-###-#### mask. Every other prefix gets free input capped at the
	 * msisdn_max_length resource. After update(), the saved `number` is written back, because the
	 * rebuild would otherwise leave the field without it.
	 */
	private void updateInputMaskView(int dialPrefix) {
		if (dialPrefix == 1) {
			inputMaskView.setMask("###-###-####");
		} else {
			inputMaskView.setMask(null);
			inputMaskView.setMaxLength(getResources().getInteger(R.integer.msisdn_max_length));
		}
		inputMaskView.setCharRepresentation('#');
		inputMaskView.update();
		inputMaskView.setText(number);
	}
	
}
