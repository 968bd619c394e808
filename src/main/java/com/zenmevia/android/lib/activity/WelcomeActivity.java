/*
 * Lets the user sign in during setup with a Google account from the device, falling back to
 * activation by phone number when no account is usable or the account is not linked. onCreate
 * lists the Google accounts in a spinner. OK fetches an OAuth2 token on a worker thread, asks for
 * consent through onActivityResult when needed, then logs in with that token on another worker
 * thread and passes the returned number to doActivation. googleToken is shared between these
 * threads and the base-class hooks, which act only when a token is held, and it is kept across
 * recreation through the saved state.
 */
package com.zenmevia.android.lib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.ExternalAccountEndpoint;
import com.zenmevia.android.lib.net.api.auth.GoogleAuthHandler;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.api.domain.externalAccount.ExternalAccountLoginResponse;

import org.apache.log4j.Logger;

public class WelcomeActivity extends BaseWelcomeActivity implements View.OnClickListener
{
	
	private static Logger logger = Logger.getLogger(WelcomeActivity.class);

	private static final int REQUEST_CODE_GET_PERMISSION = 9001;
	
	/**
	 * Bundle key under which googleToken survives activity recreation.
	 */
	private static final String STATE_GOOGLE_TOKEN = "google_token";
	
	private Spinner googleAccount = null;
	private View ok = null;
	private AccountAdapter adapter = null;
	private String googleToken = null;
	private GoogleAuthHandler authHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			googleToken = savedInstanceState.getString(STATE_GOOGLE_TOKEN);
		}
		
		googleAccount = (Spinner)findViewById(R.id.googleAccount);
		ok = findViewById(R.id.ok);
		ok.setOnClickListener(this);
		
		authHandler = (GoogleAuthHandler)App.getApiAuthHandler(GoogleAuthHandler.class);
        
        getGoogleAccounts();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	outState.putString(STATE_GOOGLE_TOKEN, googleToken);
    }

	private void getGoogleAccounts()
	{
		Account[] googleAccounts = null;
		// Accounts are read only on FROYO or later with Google Play services reported available;
		// otherwise googleAccounts stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO 
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
		{
			googleAccounts = AccountManager.get(WelcomeActivity.this).getAccountsByType("com.google");
		}
        if (googleAccounts != null && googleAccounts.length > 0)
        {
        	adapter = new AccountAdapter(googleAccounts);
        	googleAccount.setAdapter(adapter);
        }
        else
        {
        	// no google account try login with phone number
        	doActivation(null);
        	// Without any account the chooser is skipped: activation by phone number starts and
        	// this activity finishes at once.
        	finish();
        }
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.equals(ok))
		{
			// adapter stays null only when getGoogleAccounts took the no-account path.
			if (adapter != null)
			{
				doGoogleLogin();
			}
			else
			{
				// skip google account
				doActivation(null);
			}
		}
	}

	private void doGoogleLogin()
	{
		String accountName = adapter.getItem(googleAccount.getSelectedItemPosition());
		// A null name from getItem means no account could be read for the selection, so activation
		// proceeds by phone number.
		if (accountName == null)
		{
			// skip google account
			doActivation(null);
		}
		else
		{
			getToken(accountName);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK 
				&& data != null)
		{
			// Consent was granted through the recovery intent from getToken, so the token request
			// is retried for the account name returned.
			if (requestCode == REQUEST_CODE_GET_PERMISSION)
			{
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null)
				{
					getToken(accountName);
				}
			}
		}
	}
	
	private void getToken(final String accountName)
    {
		final ProgressDialog progressDialog = ProgressDialog.show(WelcomeActivity.this, null, getString(R.string.progress_login_text), true, false);
        Thread th = new Thread()
        {
            @Override
            public void run()
            {
            	// Cleared first so that a failed attempt leaves no earlier token behind for the
            	// hooks below.
            	googleToken = null;
            	try
            	{
            		String scope = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email";
            		
            		// A blocking call, hence the worker thread; the scope string names the two
            		// OAuth2 scopes requested.
            		googleToken = GoogleAuthUtil.getToken(WelcomeActivity.this, accountName, scope);
            		
            		// The account name is stored only after a token was obtained.
            		App.getAccountPreferences().setGoogleAccountName(accountName);
            		
            		runOnUiThread(new Runnable()
            		{
            			public void run()
            			{
            				progressDialog.dismiss();
            				doGoogleSignIn();
            			}
            		});
            	}
            	catch (UserRecoverableAuthException authEx)
            	{
            		Intent authIntent = authEx.getIntent();
            		// The user must grant access first. The result comes back to onActivityResult
            		// with REQUEST_CODE_GET_PERMISSION, which calls getToken again.
            		startActivityForResult(authIntent, REQUEST_CODE_GET_PERMISSION);
            	}
            	catch (Exception e)
            	{
            		logger.error("failed to authenticate with google", e);
            	}
            	
            	// Any failure, including the consent case, leaves the token null and the dialog is
            	// dismissed here; on success the runnable above dismisses it instead.
            	if (googleToken == null)
            	{
            		runOnUiThread(new Runnable()
            		{
            			public void run()
            			{
            				progressDialog.dismiss();
            			}
            		});
            	}
            }
        };
        th.start();
	}

	private void doGoogleSignIn()
	{
		final ProgressDialog progressDialog = ProgressDialog.show(WelcomeActivity.this, null, getString(R.string.progress_login_text), true, false);
        Thread th = new Thread()
        {
        	@Override
            public void run()
            {
        		try
        		{
        			// Provider 0 together with the Google token logs in. On an exception, the
        			// progress dialog is dismissed.
        			final ExternalAccountLoginResponse response = ExternalAccountEndpoint.login(0, googleToken);

        			runOnUiThread(new Runnable()
        			{
        				public void run()
        				{
        					progressDialog.dismiss();

        					int errorCode = response.getErrorCode();
        					if (errorCode == 0)
        					{
        						// success
        						String msisdn = I18n.normalizeMsisdn(response.getMsisdn());
        						doActivation(msisdn);
        					}
        					else if (errorCode == 1101)
        					{
        						// no mysms account linked to google account
        						// try it with phone number
        						doActivation(null);
        					}
        					else
        					{
        						// Other codes are shown as a login alert and the user stays on
        						// this screen.
        						AlertUtil.showDialog(WelcomeActivity.this, errorCode, R.string.alert_login_title, null);
        					}
        				}
        			});
        		}
        		catch (Exception e)
        		{
        			logger.error("failed to retrieve token", e);
        			runOnUiThread(new Runnable()
        			{
        				public void run()
        				{
        					progressDialog.dismiss();
        				}
        			});
        		}
            }
        };
    	th.start();
	}

	@Override
	protected void onMsisdnToActivateExists()
	{
		// Overrides the base hook: only with a token is the Google account marked as connected and
		// the base behavior run; without one, nothing happens.
		if (googleToken != null)
		{
			App.getAccountPreferences().setGoogleAccountConnected(true);
			super.onMsisdnToActivateExists();
		}
	}

	@Override
	protected void onLoggedIn()
	{
		if (googleToken != null)
		{
			// The token obtained during sign-in is handed to the Google auth handler after login.
			authHandler.connect(googleToken);
		}
	}
	
	/**
	 * Adapter over the device's Google accounts that shows each account name in the spinner and in
	 * its drop-down.
	 */
	private class AccountAdapter extends BaseAdapter
	{
		private Account[] accounts = null;
		
		public AccountAdapter(Account[] accounts)
		{
			this.accounts = accounts;
		}
		
		@Override
		public int getCount()
		{
			return accounts == null ? 0 : accounts.length;
		}

		@Override
		public String getItem(int position)
		{
			// Returns null for positions at or past the end instead of throwing.
			return accounts != null && accounts.length > position ? accounts[position].name : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// Inflates the platform's simple spinner item only when no view is offered for
				// reuse.
				convertView = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
			}
			
			TextView text = (TextView)convertView.findViewById(android.R.id.text1);
			text.setText(getItem(position));
			
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}

			TextView text = (TextView)convertView.findViewById(android.R.id.text1);
			text.setText(getItem(position));

			return convertView;
		}
		
	}
}
