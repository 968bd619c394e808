/*
 * Logs in with the stored phone number and password and saves the result back to account
 * preferences.
 */
package com.zenmevia.android.lib.net.api.auth;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.api.domain.user.UserLoginResponse;

import org.apache.log4j.Logger;

public class MysmsAuthHandler extends ApiAuthHandler
{
	private static Logger logger = Logger.getLogger(MysmsAuthHandler.class);
	
	public MysmsAuthHandler()
	{
		super();
	}
	
	@Override
	public int doAuthenticate()
	{
		if (!hasCredentials())
			return 101;
		
		final AccountPreferences p = App.getAccountPreferences();
		
		// The stored msisdn is converted to the numeric API form before the call.
		return login(I18n.normalizeMsisdnApi(p.getMsisdn()), p.getPassword());
	}
	
	@Override
	public boolean hasCredentials()
	{
		final AccountPreferences p = App.getAccountPreferences();
		return p.getMsisdn() != null && p.getPassword() != null;
	}
	
	public int login(final long msisdn, final String password)
	{
		String pwd = password;
		int errorCode;
		String info = null;
		
		if (logger.isDebugEnabled())
			logger.debug("authenticating user: " + msisdn);
		
		final UserLoginResponse resp = UserEndpoint.login(msisdn, pwd);
		errorCode = resp.getErrorCode();
		
		if (errorCode == 0)
		{
			this.storeAuthToken(resp.getAuthToken());
			info = resp.getInfo();
		}
		else if (errorCode == 101 || errorCode == 107)
		{
			// credentials rejected, forget the stored password
			pwd = null;
		}
		
		final AccountPreferences preferences = App.getAccountPreferences();
		// The number and password are written for every outcome. The password is kept on success
		// and on errors other than 101 and 107, and cleared on those two.
		preferences.setMsisdnPassword(I18n.normalizeMsisdn(msisdn), pwd);
		
		if (errorCode == 0)
		{
			// Account initialisation and config updates run only after the credentials have been
			// written above.
			this.handleSuccessfulLogin(info);
		}
		return errorCode;
	}
}
