/*
 * Starts verification of one number off the main thread and passes the response back as is.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.msisdn.MsisdnVerifyResponse;

public class MsisdnVerifyTask extends AsyncTask<Void, Void, MsisdnVerifyResponse>
{
	private long msisdn;

	public MsisdnVerifyTask(long msisdn)
	{
		this.msisdn = msisdn;
	}

	@Override
	protected MsisdnVerifyResponse doInBackground(Void... params)
	{
		return MsisdnEndpoint.verify(msisdn);
	}
}
