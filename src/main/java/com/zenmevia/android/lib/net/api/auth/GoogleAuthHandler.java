/*
 * Authenticates with a Google ID token obtained by a silent Google Sign-In, and connects, creates
 * or disconnects the linked external account. Any public call given no token fetches one through
 * createToken, which blocks on the Google client, so these methods belong off the main thread.
 * Login and create pass the response to handleLoginResponse, which stores the auth token and
 * account data on success. The connected flag in preferences is set or cleared by the outcome of
 * each call and by sign-out.
 */
package com.zenmevia.android.lib.net.api.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.ExternalAccountEndpoint;
import com.zenmevia.api.domain.externalAccount.ExternalAccountConnectResponse;
import com.zenmevia.api.domain.externalAccount.ExternalAccountDisconnectResponse;
import com.zenmevia.api.domain.externalAccount.ExternalAccountLoginResponse;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class GoogleAuthHandler extends ApiAuthHandler
{
	private static Logger logger = Logger.getLogger(GoogleAuthHandler.class);
	
	public GoogleAuthHandler()
	{
		super();
	}
	
	/**
	 * Shared by login and create. On success it stores the token, the connected flag, the msisdn
	 * (kept with the existing password) and the country code before the base success handling. On
	 * 1100, 1101 or 101 it marks the account disconnected; other codes leave the flag unchanged.
	 */
	private int handleLoginResponse(final ExternalAccountLoginResponse resp)
	{
		final int errorCode = resp.getErrorCode();
		String msisdn = null;
		// The msisdn is optional in the response; when it is absent, null is stored.
		if (resp.getMsisdn() != null)
			msisdn = I18n.normalizeMsisdn(resp.getMsisdn().longValue());
		
		final AccountPreferences preferences = App.getAccountPreferences();
		
		if (errorCode == 0)
		{
			storeAuthToken(resp.getAuthToken());
			preferences.setGoogleAccountConnected(true);
			preferences.setMsisdnPassword(msisdn, preferences.getPassword());
			preferences.setCountryCode(resp.getCountryCode());
			
			handleSuccessfulLogin(resp.getInfo());
		}
		else if (errorCode == 1100 || errorCode == 1101 || errorCode == 101)
		{
			preferences.setGoogleAccountConnected(false);
		}
		
		return errorCode;
	}
	
	public int connect(String authToken)
	{
		final AccountPreferences preferences = App.getAccountPreferences();
		int errorCode;
		
		// retrieve a new token via Google Sign-In
		if (authToken == null)
			authToken = createToken();
		
		// Without a token no request is made and 1100 is returned, which then clears the connected
		// flag below.
		if (authToken != null)
		{
			// Unlike login, a successful connect stores no auth token; it only marks the account
			// connected.
			final ExternalAccountConnectResponse loginResponse = ExternalAccountEndpoint.connect(0, authToken);
			errorCode = loginResponse.getErrorCode();
		}
		else
		{
			errorCode = 1100;
		}
		
		if (errorCode == 0)
		{
			preferences.setGoogleAccountConnected(true);
		}
		else if (errorCode == 1100 || errorCode == 1101)
		{
			preferences.setGoogleAccountConnected(false);
		}
		
		return errorCode;
	}
	
	public int create(String authToken, final String password)
	{
		if (authToken == null)
			authToken = createToken();
		// 99 is returned when no token could be obtained; otherwise the server code passes through
		// handleLoginResponse.
		int errorCode = 99;
		if (authToken != null)
		{
			final ExternalAccountLoginResponse resp = ExternalAccountEndpoint.create(0, authToken, password);
			errorCode = handleLoginResponse(resp);
		}
		return errorCode;
	}
	
	public String createToken()
	{
		final Context context = App.getContext();
		
		// Uses the stored Google account name, so the silent sign-in targets the linked account.
		final GoogleSignInOptions acct = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).setAccountName(App.getAccountPreferences().getGoogleAccountName()).requestEmail().requestIdToken(context.getString(R.string.google_auth_client_id)).build();
		
		final GoogleApiClient mGoogleClient = new GoogleApiClient.Builder(context).addApi(Auth.GOOGLE_SIGN_IN_API, acct).build();
		
		// blocking connect, waits up to 10 seconds
		mGoogleClient.blockingConnect(10, TimeUnit.SECONDS);
		if (!mGoogleClient.isConnected())
		{
			return null;
		}
		// await blocks until the silent sign-in finishes. A successful result may still lack an
		// account, which gives a null token.
		final GoogleSignInResult result = Auth.GoogleSignInApi.silentSignIn(mGoogleClient).await();
		final String token;
		if (result.isSuccess())
		{
			final GoogleSignInAccount signInAccount = result.getSignInAccount();
			token = signInAccount != null ? signInAccount.getIdToken() : null;
		}
		else
		{
			final com.google.android.gms.common.api.Status status = result.getStatus();
			// Status codes 4, 5 and 6 also clear the connected flag, so hasCredentials becomes
			// false; other failures are only logged.
			if (status.getStatusCode() == 4 || status.getStatusCode() == 5 || status.getStatusCode() == 6)
			{
				logger.error("failed to retrieve new token, logging out - status code: " + status.getStatusCode() + ", status message: " + status.getStatusMessage());
				App.getAccountPreferences().setGoogleAccountConnected(false);
			}
			else
			{
				logger.info("failed to retrieve new token - status code: " + status.getStatusCode() + ", status message: " + status.getStatusMessage());
			}
			token = null;
		}
		mGoogleClient.disconnect();
		
		return token;
	}
	
	public int disconnect(final boolean revokeAccess)
	{
		// A fresh token is always fetched here; this method has no parameter to pass one in.
		String authToken = createToken();
		int errorCode;
		
		if (authToken != null)
		{
			final ExternalAccountDisconnectResponse loginResponse = ExternalAccountEndpoint.disconnect(0, authToken);
			errorCode = loginResponse.getErrorCode();
		}
		else
		{
			errorCode = 1100;
		}
		
		if (errorCode == 0)
		{
			// Local state is cleared only on success. The Google client is not signed out, and
			// access is revoked only when requested.
			signOut(false, revokeAccess);
		}
		
		return errorCode;
	}
	
	@Override
	public int doAuthenticate()
	{
		// This is the same 101 the base class uses for missing credentials; login then fetches a
		// fresh token.
		if (!hasCredentials())
		{
			return 101;
		}
		else
		{
			return login();
		}
	}
	
	@Override
	public boolean hasCredentials()
	{
		final AccountPreferences preferences = App.getAccountPreferences();
		return preferences.isGoogleAccountConnected() && preferences.getGoogleAccountName() != null;
	}
	
	public int login()
	{
		return login(null);
	}
	
	@Override
	public void signOut()
	{
		// Unlike the base signOut, this does not clear the account-manager password.
		signOut(true, false);
	}
	
	private void signOut(final boolean signOutClient, final boolean revokeAccess)
	{
		invalidateAuthToken();
		
		final AccountPreferences preferences = App.getAccountPreferences();
		preferences.setGoogleAccountName(null);
		preferences.setGoogleAccountConnected(false);
		
		// Local state is cleared at once, while the Google call runs on an AsyncTask. When both
		// flags are true, only sign-out runs.
		if (signOutClient || revokeAccess)
		{
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(final Void... params)
				{
					final Context context = App.getContext();
					
					GoogleSignInOptions acct = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(context.getString(R.string.google_auth_client_id)).build();
					
					final GoogleApiClient mGoogleClient = new GoogleApiClient.Builder(context).addApi(Auth.GOOGLE_SIGN_IN_API, acct).build();
					
					// blocking connect, waits up to 10 seconds
					mGoogleClient.blockingConnect(10, TimeUnit.SECONDS);
					if (!mGoogleClient.isConnected())
					{
						return null;
					}
					if (signOutClient)
					{
						Auth.GoogleSignInApi.signOut(mGoogleClient).await();
					}
					else
					{
						Auth.GoogleSignInApi.revokeAccess(mGoogleClient).await();
					}
					mGoogleClient.disconnect();
					
					return null;
				}
			}.execute();
		}
	}
	
	public int login(String authToken)
	{
		if (authToken == null)
			authToken = createToken();
		int errorCode = 99;
		if (authToken != null)
		{
			final ExternalAccountLoginResponse resp = ExternalAccountEndpoint.login(0, authToken);
			errorCode = handleLoginResponse(resp);
		}
		return errorCode;
	}
}
