/*
 * Posts a caller-built contact sync request through Api.request and returns the typed response.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.userContact.UserContactSyncRequest;
import com.zenmevia.api.domain.userContact.UserContactSyncResponse;

public class UserContactSyncEndpoint {
	public static UserContactSyncResponse request(final UserContactSyncRequest request) {
		return Api.request("/user/contact/sync", request, UserContactSyncResponse.class);
	}
}
