/*
 * Fetches from the server the contact numbers under the a2a path, through a request that carries
 * no fields.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.userContact.UserContactGetA2aMsisdnsRequest;
import com.zenmevia.api.domain.userContact.UserContactGetA2aMsisdnsResponse;

public class UserContactMsisdnsEndpoint {
	public static UserContactGetA2aMsisdnsResponse getA2aMsisdns() {
		final UserContactGetA2aMsisdnsRequest request = new UserContactGetA2aMsisdnsRequest();
		return Api.request("/user/contact/msisdns/a2a/get", request, UserContactGetA2aMsisdnsResponse.class);
	}
}
