/*
 * Checks a verification PIN in the background by passing the stored number and PIN to
 * MsisdnEndpoint.checkPin.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.msisdn.MsisdnVerifyCheckPinResponse;

public class MsisdnVerifyCheckPinTask extends AsyncTask<Void, Void, MsisdnVerifyCheckPinResponse>
{
	private long msisdn;
	private int pin;

	public MsisdnVerifyCheckPinTask(long msisdn, int pin)
	{
		this.msisdn = msisdn;
		this.pin = pin;
	}

	@Override
	protected MsisdnVerifyCheckPinResponse doInBackground(Void... params)
	{
		// Returns the response as is, so callers read the result in onPostExecute.
		return MsisdnEndpoint.checkPin(msisdn, pin);
	}
}
