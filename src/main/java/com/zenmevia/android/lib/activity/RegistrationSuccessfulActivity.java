/*
 * Shows the registered phone number and, when the layout has the view, the current password after
 * registration, and lets the user set a new password before continuing. Pressing OK either skips
 * the change or validates the new password and sends it in the background. Both paths end in
 * finishRegistration, which clears the password-change flag and then asks to become the default
 * SMS app, opens the product tour, or opens the conversation list. The finished flag links that
 * routing to doCreateDevice, which registers the device and inserts the welcome message once,
 * either when the tour starts or when the activity is destroyed. requestDefaultSmsApp carries the
 * default-SMS request over to onResume so that the tour follows it.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.theme.util.EasyTracker;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.api.domain.user.UserChangePasswordResponse;

public class RegistrationSuccessfulActivity extends Activity implements View.OnClickListener
{
	/**
	 * When the launching intent sets this extra to true, onCreate hides the password-change
	 * section.
	 */
	public static final String INTENT_EXTRA_HIDE_PASSWORD_CHANGE = "hide_password_change";
	public static final String EVERNOTE_PLUGIN_PACKAGE_NAME = "com.zenmevia.android.sms.plugin.evernote";
	private static final int REQUEST_CODE_PRODUCT_TOUR =  1;
	private TextView msisdn;
	private TextView password;
	private Button ok;
	private View changeView;
	private EditText editTextPassword;
	private EditText editTextPasswordVerify;
	/**
	 * Set by finishRegistration and cleared by doCreateDevice, so the device-creation and
	 * welcome-message step runs at most once per completed registration, even though both
	 * showProductTour and onDestroy call it.
	 */
	private boolean finished = false;
	/**
	 * Raised just before asking the system to make this the default SMS app. onResume sees it when
	 * the user returns and opens the product tour, lowering it first so that a later resume does
	 * not open the tour again.
	 */
	private boolean requestDefaultSmsApp = false;
	/**
	 * Days from the resource converted to milliseconds. The int is widened to long by 24L before
	 * the larger products, so 7 days gives 7*24*60*60*1000 = 604800000 ms without int overflow. It
	 * is evaluated once, when the class loads, through App's context.
	 */
	private static final long REVIEW_DIALOG_INTERVAL = App.getContext().getResources().getInteger(R.integer.play_store_dialog_wait_days) * 24L * 60 * 60 * 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration_successful_activity);
		
		msisdn = (TextView)findViewById(R.id.msisdn);
		password = (TextView)findViewById(R.id.password);
		
		AccountPreferences prefs = App.getAccountPreferences();
		
		msisdn.setText(prefs.getMsisdn());
		
		// A layout without the password view means there is no shown password to keep, so a change
		// is flagged as required and onClick cannot take the skip path.
		if (password == null)
		{
			prefs.setPasswordChangeNecessary(true);
		}
		else
		{
			password.setText(prefs.getPassword());
		}
		changeView = findViewById(R.id.changeView);
		
		int passwdLength = getResources().getInteger(R.integer.password_max_length);
		
		editTextPassword = (EditText)findViewById(R.id.passwordNew);
		// Both fields get the same maximum length from resources; the minimum of 4 characters is
		// checked separately in checkInput.
		editTextPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(passwdLength) });
		editTextPasswordVerify = (EditText)findViewById(R.id.passwordVerify);
		editTextPasswordVerify.setFilters(new InputFilter[] { new InputFilter.LengthFilter(passwdLength) });
		
		ok = (Button)findViewById(R.id.ok);
		ok.setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent.getBooleanExtra(INTENT_EXTRA_HIDE_PASSWORD_CHANGE, false) == true)
		{
			changeView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (requestDefaultSmsApp)
		{
			requestDefaultSmsApp = false;
			showProductTour();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Runs the device step if registration finished and showProductTour has not already done
		// it. This covers the path through showConversationList, whose finish() leads here.
		doCreateDevice();
	}

	@Override
	public void onClick(View v)
	{
		if (v.equals(ok))
		{
			// Skipping is allowed only when the current password was shown and both new fields are
			// empty. Any text in either field goes through validation, so a typed password with an
			// empty verify field fails the match check.
			if (password != null && editTextPassword.length() == 0 && editTextPasswordVerify.length() == 0)
			{
				// skip password change
				finishRegistration();
			}
			else if (checkInput())
			{
				changePassword();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever result the tour returns, the user moves on to the conversation list.
		if (requestCode == REQUEST_CODE_PRODUCT_TOUR)
		{
			showConversationList();
		}
	}

	/**
	 * Returns true only for a new password of at least 4 characters that equals the verify field.
	 * Otherwise it shows one alert for the first rule broken and returns false. Length is checked
	 * first, so "12" in both fields reports the format error.
	 */
	private boolean checkInput()
	{
		boolean valid = false;
		
		if (editTextPassword.getText().toString().length() < 4)
		{
			AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, null, R.string.alert_registration_title, R.string.alert_password_format_wrong_text, true);
			builder.setPositiveButton(getResources().getString(R.string.button_ok_text), null);
			builder.show();
		}
		else if (!TextUtils.equals(editTextPassword.getText(), editTextPasswordVerify.getText()))
		{
			AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, null, R.string.alert_registration_title, R.string.alert_password_not_match_text, true);
			builder.setPositiveButton(getResources().getString(R.string.button_ok_text), null);
			builder.show();
		}
		else
		{
			valid = true;
		}
		
		return valid;
	}
	
	private void changePassword()
	{
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.progress_password_changing_text), true);
		
		// Read on the UI thread before the task starts, so the background call and the later local
		// update use the same value.
		final String passwordNew = editTextPassword.getText().toString();
		
		new AsyncTask<Void, Void, UserChangePasswordResponse>()
		{
			@Override
			protected UserChangePasswordResponse doInBackground(Void... params)
			{
				return UserEndpoint.changePassword(passwordNew);
			}
			
			@Override
			protected void onPostExecute(UserChangePasswordResponse response)
			{
				dialog.dismiss();

				// Error code 0 is success: the cached auth token is invalidated and the new
				// password is stored before the registration is finished.
				if (response.getErrorCode() == 0)
				{
					App.getApiAuthHandler().invalidateAuthToken();
					App.getAccountManager().setPassword(passwordNew);
					
					Toast.makeText(RegistrationSuccessfulActivity.this, R.string.info_password_changed_text, Toast.LENGTH_SHORT).show();

					finishRegistration();
				}
				else
				{
					// Any other code is shown as an alert and the user stays on this screen to try
					// again.
					AlertUtil.showDialog(RegistrationSuccessfulActivity.this, response.getErrorCode(), R.string.alert_password_change_title, null);
				}				
			}
		}.execute();
		
	}

	private void finishRegistration()
	{
		App.getAccountPreferences().setPasswordChangeNecessary(false);

		finished = true;
		
		// A last-seen time of 0 or less (0 is also the default passed in) means the tour has not
		// been shown yet. The tour opens only once this app is the default SMS app, either
		// directly or later through onResume.
		if (App.getAccountPreferences().getProductTourLastSeenTime(0) <= 0)
		{
			if (! TelephonyUtil.isDefaultSmsApp(this))
			{
				requestDefaultSmsApp = true;
				TelephonyUtil.requestDefaultSmsApp(this);
			}
			else
			{
				showProductTour();
			}
		}
		else
		{
			showConversationList();
		}
	}

	private void doCreateDevice()
	{
		if (finished)
		{
			finished = false;
			CreateDeviceActivity.createDevice(App.getContext(), true);

			// insert welcome message
			AccountPreferences accountPreferences = App.getAccountPreferences();
			// The welcome message and the review dialog time are set only the first time; the
			// stored flag keeps later registrations from inserting a second message.
			if (!accountPreferences.isWelcomeMessageInserted())
			{
				MessageManager.insertWelcomeMessage(this);
				accountPreferences.setWelcomeMessageInserted(true);
				
				long now = System.currentTimeMillis();
				// The review dialog time is now plus the interval, or 0 when the configured
				// interval is not positive.
				accountPreferences.setReviewDialogDisplayTime(REVIEW_DIALOG_INTERVAL > 0 ? now + REVIEW_DIALOG_INTERVAL : 0);
			}
		}
	}

	private void showProductTour()
	{
		Intent intent = new Intent(this, ProductTourActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PRODUCT_TOUR);
		// Registers the device while the tour is open, so the later finish of this activity finds
		// finished already cleared.
		doCreateDevice();
	}

	private void showConversationList()
	{
		Intent intent = new Intent(this, ConversationListActivity.class);
		intent.putExtra("open_evernote_settings", true);
		// The no_device_create extra is set because device creation is done here by
		// doCreateDevice.
		intent.putExtra("no_device_create", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Finishing leads to onDestroy, where doCreateDevice runs if the tour path has not already
		// done so.
		finish();
	}
	
	/**
	 * Opens the preferences screen at the plugin settings only if the preference asks for it and
	 * the plugin package is installed. The preference is cleared either way, so this acts at most
	 * once until the preference is set again.
	 */
	public static void showEvernoteSettings(Context context)
	{
    	AccountPreferences preferences = App.getAccountPreferences();
        if (preferences.isShowEvernoteSettings())
        {
        	ApplicationInfo applicationInfo = null;
        	try
        	{
        		// getApplicationInfo throws when the package is absent; the empty catch leaves
        		// applicationInfo null, which is read as not installed.
        		applicationInfo = context.getPackageManager().getApplicationInfo(EVERNOTE_PLUGIN_PACKAGE_NAME, 0);
        	}
        	catch (Exception e) {}
        	
        	// if evernote plugin installed
        	if (applicationInfo != null)
        	{
        		Intent preferencesIntent = new Intent(context, PreferencesActivity.class);
        		preferencesIntent.putExtra("open_evernote_settings", true);
        		preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		context.startActivity(preferencesIntent);
        	}
        	preferences.setShowEvernoteSettings(false);
        }
	}
}
