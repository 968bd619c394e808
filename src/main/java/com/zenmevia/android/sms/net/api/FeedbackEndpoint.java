/*
 * Posts a feedback category and message text to the server through Api.request and returns the
 * typed response.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.feedback.FeedbackSendRequest;
import com.zenmevia.api.domain.feedback.FeedbackSendResponse;

public class FeedbackEndpoint {
	public static FeedbackSendResponse send(final String category, final String message) {
		final FeedbackSendRequest request = new FeedbackSendRequest();
		request.setCategory(category);
		request.setMessage(message);
		return Api.request("/feedback/send", request, FeedbackSendResponse.class);
	}
}
