/*
 * Runs the blocking MsisdnEndpoint.verify call on the AsyncTask worker thread and hands the
 * response to onPostExecute.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.msisdn.MsisdnVerifyResponse;

public class MsisdnVerifyTask extends AsyncTask<Void, Void, MsisdnVerifyResponse> {
	private long msisdn;

	public MsisdnVerifyTask(long msisdn) {
		this.msisdn = msisdn;
	}

	@Override
	protected MsisdnVerifyResponse doInBackground(final Void... notUsed) {
		return MsisdnEndpoint.verify(msisdn);
	}
}
