/*
 * Static wrappers for the external-account API. Each of the four methods takes an int account type
 * and an OAuth token, fills a request and posts it with Api.request to its own path.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.externalAccount.ExternalAccountConnectRequest;
import com.zenmevia.api.domain.externalAccount.ExternalAccountConnectResponse;
import com.zenmevia.api.domain.externalAccount.ExternalAccountCreateRequest;
import com.zenmevia.api.domain.externalAccount.ExternalAccountCreateResponse;
import com.zenmevia.api.domain.externalAccount.ExternalAccountDisconnectRequest;
import com.zenmevia.api.domain.externalAccount.ExternalAccountDisconnectResponse;
import com.zenmevia.api.domain.externalAccount.ExternalAccountLoginRequest;
import com.zenmevia.api.domain.externalAccount.ExternalAccountLoginResponse;

public class ExternalAccountEndpoint
{
	/**
	 * Sends the type and token to the connect path.
	 */
	public static ExternalAccountConnectResponse connect(int type, String oauthToken)
	{
		ExternalAccountConnectRequest request = new ExternalAccountConnectRequest();
		request.setType(type);
		request.setOauthToken(oauthToken);
		return Api.request("/external/account/connect", request, ExternalAccountConnectResponse.class);
	}

	/**
	 * Also sends a country code, which the other three methods do not set.
	 */
	public static ExternalAccountCreateResponse create(int type, String oauthToken, String countryCode)
	{
		ExternalAccountCreateRequest request = new ExternalAccountCreateRequest();
		request.setType(type);
		request.setOauthToken(oauthToken);
		request.setCountryCode(countryCode);
		return Api.request("/external/account/create", request, ExternalAccountCreateResponse.class);
	}

	/**
	 * Builds the same two fields as connect and login, but posts them to the disconnect path.
	 */
	public static ExternalAccountDisconnectResponse disconnect(int type, String oauthToken)
	{
		ExternalAccountDisconnectRequest request = new ExternalAccountDisconnectRequest();
		request.setType(type);
		request.setOauthToken(oauthToken);
		return Api.request("/external/account/disconnect", request, ExternalAccountDisconnectResponse.class);
	}

	/**
	 * Posts the type and token to the login path and returns its typed response.
	 */
	public static ExternalAccountLoginResponse login(int type, String oauthToken)
	{
		ExternalAccountLoginRequest request = new ExternalAccountLoginRequest();
		request.setType(type);
		request.setOauthToken(oauthToken);
		return Api.request("/external/account/login", request, ExternalAccountLoginResponse.class);
	}
}
