/*
 * Handles a SIM change for an account tied to a phone number. The static checkImsi runs on a
 * background thread and compares the SIM serial number with the one saved in AccountPreferences.
 * It opens this screen and finishes the caller when the login key is invalid, or when the SIM
 * changed and the line number cannot be matched to the account number. The screen lets the user go
 * back, keep the number (skip) or log in and move to MsisdnChangeActivity, and logins go through
 * performLogin.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.registration.ActivationActivity;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserLoginTask;
import com.zenmevia.android.lib.net.api.auth.MysmsAuthHandler;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SystemUtil;

public class ImsiChangedActivity extends Activity {
	
	/**
	 * LoginActivity passes both extras; checkImsi passes none, so they stay null and the stored
	 * number and password are used instead.
	 */
	private String msisdn = null;
	private String password = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imsi_changed_activity);
		
		this.msisdn = this.getIntent().getStringExtra("msisdn");
		this.password = this.getIntent().getStringExtra("password");
		
		TextView text = (TextView) findViewById(R.id.text);
		
		try {
			// format the current number into the html text
			String format = Html.toHtml(new SpannedString(getText(R.string.imsi_changed_text)));
			// The resource text is turned into HTML so its markup survives String.format, which
			// inserts the stored account number; on any failure the text view keeps its layout
			// text.
			text.setText(Html.fromHtml(String.format(format, I18n.normalizeMsisdn(App.getAccountPreferences().getMsisdn()))));
		}
		catch (Exception ex) {}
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code is the layout id used in changeNumber, and resultCode is not checked,
		// so any return from the number change saves the SIM serial and opens the conversation
		// list.
		if (requestCode == R.layout.msisdn_change_activity) {
			// save data
			saveNewImsi();
			
			Intent i = new Intent(this, ConversationListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			
			this.setResult(Activity.RESULT_OK);
			finish();
		}
	}

	public void back(View v) {
		// A null msisdn means checkImsi opened the screen for the signed-in account, so going back
		// invalidates it and restarts activation. When LoginActivity opened it, the screen just
		// finishes without RESULT_OK, and LoginActivity then finishes too.
		if (this.msisdn == null) {
			// clear further data
			App.getAccountManager().invalidateAccount();
			
			Intent i = new Intent(this, ActivationActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
		
		finish();
	}
	
	public void skip(View v) {
		// non-mysms auth handlers just take over the new imsi
		if (!(App.getApiAuthHandler() instanceof MysmsAuthHandler)) {
			saveNewImsi();
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}
		
		AccountPreferences prefs = App.getAccountPreferences();
		// In the checkImsi case the callback opens the conversation list even when the login
		// fails, and this screen closes only on success.
		performLogin((this.msisdn == null) ? prefs.getMsisdn() : this.msisdn, (this.password == null) ? prefs.getPassword() : this.password, new LoginCallback() {
			@Override
			public void onLoginResult(boolean success) {
				if (ImsiChangedActivity.this.msisdn == null) {
					Intent i = new Intent(ImsiChangedActivity.this, ConversationListActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ImsiChangedActivity.this.startActivity(i);
				}
				
				if (success){
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
	}
	
	public void changeNumber(View v) {
		AccountPreferences prefs = App.getAccountPreferences();
		performLogin((this.msisdn == null) ? prefs.getMsisdn() : this.msisdn, (this.password == null) ? prefs.getPassword() : this.password, new LoginCallback() {
			@Override
			public void onLoginResult(boolean success) {
				if (success) {
					Intent i = new Intent(ImsiChangedActivity.this, MsisdnChangeActivity.class);
					startActivityForResult(i, R.layout.msisdn_change_activity);
				}
			}
		});	
	}
	
	private void performLogin(final String msisdn, final String password, final LoginCallback callback) {
		final ProgressDialog progressDialog = ProgressDialog.show(ImsiChangedActivity.this, null, getString(R.string.progress_login_text), true);
		App.getApiAuthHandler().invalidateAuthToken();
		new UserLoginTask(I18n.normalizeMsisdnApi(msisdn), password, false) {
			@Override
			protected void onPostExecute(Integer errorCode) {
				progressDialog.dismiss();
				// Error code 0 means success; any other code shows an alert built from that code
				// and gives the callback false.
				if (errorCode != 0){
					AlertUtil.showDialog(ImsiChangedActivity.this, errorCode, R.string.alert_login_title, null);
				}
				if (callback != null){
					callback.onLoginResult(errorCode==0);
				}
			}
		}.execute();
	}
	
	private void saveNewImsi() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSimSerialNumber();
		App.getAccountPreferences().setImsi(imsi);
	}
	
	public static void checkImsi(final Activity activity) {
		Thread t = new Thread() {
			@Override
			public void run() {
				AccountPreferences prefs = App.getAccountPreferences(); 
				// An invalid login key opens this screen without any SIM comparison.
				if (prefs.isLoginKeyInvalid()) {
					showImsiActivity(activity);
				}
				else {
					TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
					String imsi = telephonyManager.getSimSerialNumber();
					
					// SIM card info available
					if (imsi != null) {
						// check imsi, it has not changed or it changed but it's the same phone number
						String savedImsi = prefs.getImsi();
						// imsi has not been saved yet
						if (savedImsi == null) {
							prefs.setImsi(imsi);
						}
						else if (!savedImsi.equals(imsi)) {
							String savedNumber = telephonyManager.getLine1Number();
							// number does not always start with prefix
							if (savedNumber != null && !savedNumber.startsWith("+")) {
								savedNumber = "+" + savedNumber;
							}
							
							// The screen opens when an su binary is found, when either number is
							// unknown, or when the normalized numbers differ; only a matching
							// number lets the new serial be saved silently.
							if (SystemUtil.hasSuBinary() || savedNumber == null || prefs.getMsisdn() == null || !TextUtils.equals(I18n.normalizeMsisdnApi(savedNumber), I18n.normalizeMsisdnApi(prefs.getMsisdn()))) {
								showImsiActivity(activity);
							}
							else {
								// same number, change imsi
								prefs.setImsi(imsi);
							}
						}
					}
				}
			}
			
			private void showImsiActivity(final Activity activity) {
				// checkImsi runs on a worker thread, so the activity switch is posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(activity, ImsiChangedActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(intent);
						activity.finish();
					}
				});
			}
		};
		t.start();
	}
	
	private interface LoginCallback {
		void onLoginResult(boolean success);
	}
}
