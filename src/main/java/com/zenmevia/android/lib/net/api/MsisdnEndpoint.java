/*
 * Static wrappers for phone-number verification. Each method puts its arguments into a
 * verification request and posts it with Api.request. Numbers are sent as long values. Key, PIN,
 * call, SMS and status checks each use a separate path.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.msisdn.MsisdnVerifyCallRequest;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCallResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckKeyRequest;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckKeyResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckPinRequest;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckPinResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCreateKeyRequest;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyCreateKeyResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyRequest;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyResponse;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyStatusRequest;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyStatusResponse;

public class MsisdnEndpoint
{
	/**
	 * Sends only the key string to the key-check path.
	 */
	public static MsisdnVerifyCheckKeyResponse checkKey(String key)
	{
		MsisdnVerifyCheckKeyRequest request = new MsisdnVerifyCheckKeyRequest();
		request.setKey(key);
		return Api.request("/msisdn/check/key", request, MsisdnVerifyCheckKeyResponse.class);
	}

	/**
	 * The PIN is sent as an int with the number it was issued for.
	 */
	public static MsisdnVerifyCheckPinResponse checkPin(long msisdn, int pin)
	{
		MsisdnVerifyCheckPinRequest request = new MsisdnVerifyCheckPinRequest();
		request.setMsisdn(msisdn);
		request.setPin(pin);
		return Api.request("/msisdn/check/pin", request, MsisdnVerifyCheckPinResponse.class);
	}

	/**
	 * Requests a new key for the named provider.
	 */
	public static MsisdnVerifyCreateKeyResponse createKey(String provider)
	{
		MsisdnVerifyCreateKeyRequest request = new MsisdnVerifyCreateKeyRequest();
		request.setProvider(provider);
		return Api.request("/msisdn/create/key", request, MsisdnVerifyCreateKeyResponse.class);
	}

	/**
	 * Asks for the verification state of one number.
	 */
	public static MsisdnVerifyStatusResponse getVerifyStatus(long msisdn)
	{
		MsisdnVerifyStatusRequest request = new MsisdnVerifyStatusRequest();
		request.setMsisdn(msisdn);
		return Api.request("/msisdn/verify/status", request, MsisdnVerifyStatusResponse.class);
	}

	/**
	 * flashSms is always set to false, so callers cannot request it through this method.
	 */
	public static MsisdnVerifyResponse verify(long msisdn)
	{
		MsisdnVerifyRequest request = new MsisdnVerifyRequest();
		request.setMsisdn(msisdn);
		request.setFlashSms(false);
		return Api.request("/msisdn/verify", request, MsisdnVerifyResponse.class);
	}

	/**
	 * Requests verification by phone call rather than by message.
	 */
	public static MsisdnVerifyCallResponse verifyCall(long msisdn)
	{
		MsisdnVerifyCallRequest request = new MsisdnVerifyCallRequest();
		request.setMsisdn(msisdn);
		return Api.request("/msisdn/verify/call", request, MsisdnVerifyCallResponse.class);
	}
}
