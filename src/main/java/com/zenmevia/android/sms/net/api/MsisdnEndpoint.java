/*
 * Asks the server to verify a phone number through Api.request. Every request from here has the
 * flash-SMS flag set to true.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.msisdn.MsisdnVerifyRequest;
import com.zenmevia.api.domain.msisdn.MsisdnVerifyResponse;

public class MsisdnEndpoint {
	public static MsisdnVerifyResponse verify(final long msisdn) {
		final MsisdnVerifyRequest request = new MsisdnVerifyRequest();
		request.setMsisdn(msisdn);
		request.setFlashSms(true);
		return Api.request("/msisdn/verify", request, MsisdnVerifyResponse.class);
	}
}
