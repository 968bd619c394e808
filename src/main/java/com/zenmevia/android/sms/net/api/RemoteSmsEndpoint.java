/*
 * Forwards a prebuilt failure report to the server; the caller fills the request.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.remoteSms.RemoteSmsFailedRequest;
import com.zenmevia.api.domain.remoteSms.RemoteSmsFailedResponse;

public class RemoteSmsEndpoint {
	public static RemoteSmsFailedResponse remoteSmsFailed(RemoteSmsFailedRequest request) {
		return Api.request("/remote/sms/failed", request, RemoteSmsFailedResponse.class);
	}
}
