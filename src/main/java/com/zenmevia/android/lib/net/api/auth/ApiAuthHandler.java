/*
 * Base class for login handlers. It caches an auth token and its creation time, loads both from
 * account preferences and writes the token back. Subclasses supply hasCredentials and
 * doAuthenticate. authenticate calls these only when the cached token has expired, and subclasses
 * report success through storeAuthToken and handleSuccessfulLogin.
 */
package com.zenmevia.android.lib.net.api.auth;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.i18n.ConfigProducts;

import org.apache.log4j.Logger;

public abstract class ApiAuthHandler
{
	private static Logger logger = Logger.getLogger(ApiAuthHandler.class);
	
	private AccountPreferences preferences;
	private String authToken;
	private long authTokenCreated;
	private final Object authLock;
	
	public ApiAuthHandler()
	{
		this.preferences = null;
		this.authTokenCreated = 0;
		this.authLock = new Object();
		this.preferences = App.getAccountPreferences();
		this.authToken = preferences.getAuthToken();
		this.authTokenCreated = preferences.getAuthTokenCreated();
	}
	
	public final int authenticate()
	{
		int errorCode;
		
		// Serialises concurrent callers, so only one performs a login while the others wait and
		// then find a fresh token.
		synchronized (authLock)
		{
			if (isAuthenticated())
				return 0;
			
			if (hasCredentials())
			{
				errorCode = doAuthenticate();
			}
			else
			{
				// missing credentials
				errorCode = 101;
			}
		}
		
		return errorCode;
	}
	
	public abstract boolean hasCredentials();
	
	public abstract int doAuthenticate();
	
	public String getAuthToken()
	{
		return this.authToken;
	}
	
	protected final void handleSuccessfulLogin(final String info)
	{
		App.getAccountManager().initAccount();
		
		if (info != null)
		{
			// Fields 1 and 2 of the pipe-separated string are used, so "a|b|c" gives b to products
			// and c to countries. Fewer fields throw inside the try and are only logged.
			final String[] infos = info.split("\\|");
			
			try
			{
				ConfigProducts.getInstance().update(infos[1]);
				ConfigCountries.getInstance().update(infos[2], App.getCountryCode());
			}
			catch (final Exception e)
			{
				if (logger.isDebugEnabled())
					logger.error("couldn't parse info correctly", e);
			}
		}
	}
	
	public void invalidateAuthToken()
	{
		this.authToken = null;
		this.authTokenCreated = 0;
		this.preferences.setAuthToken(null);
	}
	
	/**
	 * Only the age is checked. 30 days is 2,592,000,000 ms, and invalidation resets the creation
	 * time to 0, so the age then far exceeds it.
	 */
	public boolean isAuthenticated()
	{
		// max age 30 days
		return (System.currentTimeMillis() - authTokenCreated) < 1000L * 60L * 60L * 24L * 30L;
	}
	
	public void signOut()
	{
		invalidateAuthToken();
		App.getAccountManager().setPassword(null);
	}
	
	protected void storeAuthToken(final String authToken)
	{
		// A null token is ignored, which keeps the previous token and timestamp.
		if (authToken != null)
		{
			this.authToken = authToken;
			this.authTokenCreated = System.currentTimeMillis();
			this.preferences.setAuthToken(this.authToken);
		}
	}
}
