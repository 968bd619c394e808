/*
 * Contract for the credential and auth-token handling the API layer relies on: login and
 * credential-error callbacks, stored msisdn and password, authentication and token validity.
 */
package com.zenmevia.android.sms.net.api;

public interface ApiAuthHandler {
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	long AUTH_TOKEN_VALIDITY_PERIOD = 24 * 60 * 60 * 1000;

	void onCredentialsError(long msisdn, String password, boolean newUser);

	void onLogin(long msisdn, String password, boolean newUser, String locale, String userAgent);

	long getMsisdn();

	String getPassword();

	int authenticate(long msisdn, String password);

	String getAuthToken();

	boolean isAuthenticated();

	void invalidateAuthToken();
}
