/*
 * Static wrappers that send SMS through the server. One sends to many recipients with encoding and
 * device options; the other sends a sponsored message to one recipient.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.sms.SmsSendRequest;
import com.zenmevia.api.domain.sms.SmsSendResponse;
import com.zenmevia.api.domain.sms.SmsSendSponsoredRequest;
import com.zenmevia.api.domain.sms.SmsSendSponsoredResponse;

public class SmsEndpoint {
	/**
	 * Recipients, message, encoding, the cod flag and the forced device id are all forwarded
	 * unchanged.
	 */
	public static SmsSendResponse send(final long[] recipients, final String message, final int encoding, final boolean cod, final int forcedDeviceId) {
		final SmsSendRequest request = new SmsSendRequest();
		request.setRecipients(recipients);
		request.setMessage(message);
		request.setEncoding(encoding);
		request.setCod(cod);
		request.setDeviceId(forcedDeviceId);
		return Api.request("/sms/send", request, SmsSendResponse.class);
	}

	/**
	 * Takes a single recipient, unlike send, which takes an array.
	 */
	public static SmsSendSponsoredResponse sendSponsored(final long recipient, final String message) {
		final SmsSendSponsoredRequest request = new SmsSendSponsoredRequest();
		request.setRecipient(recipient);
		request.setMessage(message);
		return Api.request("/sms/sponsored/send", request, SmsSendSponsoredResponse.class);
	}
}
