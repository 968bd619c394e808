/*
 * Runs the msisdn verification call off the main thread for the number given at construction.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.user.UserVerifyMsisdnResponse;

public class UserVerifyMsisdnTask extends AsyncTask<Integer, Void, UserVerifyMsisdnResponse>
{
	private long msisdn;
	
	public UserVerifyMsisdnTask(final long msisdn)
	{
		this.msisdn = msisdn;
	}
	
	@Override
	protected UserVerifyMsisdnResponse doInBackground(Integer... actions)
	{
		// Only the first execute argument is used as the action, so execute needs at least one.
		return UserEndpoint.verifyMsisdn(this.msisdn, actions[0]);
	}
}
