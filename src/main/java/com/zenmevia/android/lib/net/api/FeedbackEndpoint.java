/*
 * Sends user feedback through Api.request, either directly or on a background thread through the
 * nested task.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.feedback.FeedbackSendRequest;
import com.zenmevia.api.domain.feedback.FeedbackSendResponse;

public class FeedbackEndpoint
{
	/**
	 * Wraps send in an AsyncTask so the request does not run on the calling thread.
	 */
	public static class SendFeedbackTask extends AsyncTask<Void, Void, FeedbackSendResponse>
	{
		private String text;
		private String category;

		public SendFeedbackTask(String text, String category)
		{
			this.text = text;
			this.category = category;
		}

		@Override
		protected FeedbackSendResponse doInBackground(Void... params)
		{
			// The constructor takes text first, but send takes category first, so the arguments
			// are swapped here on purpose.
			FeedbackSendResponse response = send(category, text);
			return response;
		}
	}

	public static FeedbackSendResponse send(String category, String message)
	{
		FeedbackSendRequest request = new FeedbackSendRequest();
		request.setCategory(category);
		request.setMessage(message);
		return Api.request("/feedback/send", request, FeedbackSendResponse.class);
	}
}
