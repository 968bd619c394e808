/*
 * Background task that creates a user account from a phone number, a password and the verification
 * PIN. It runs the blocking UserEndpoint.create call on the worker thread and hands the response
 * to onPostExecute.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.user.UserCreateResponse;

public class UserCreateTask extends AsyncTask<Void, Void, UserCreateResponse> {
	private long msisdn;
	private String password;
	private int msisdnVerifyPin;

	public UserCreateTask(long msisdn, String password, int msisdnVerifyPin) {
		this.msisdn = msisdn;
		this.password = password;
		this.msisdnVerifyPin = msisdnVerifyPin;
	}

	@Override
	protected UserCreateResponse doInBackground(final Void... notUsed) {
		return UserEndpoint.create(msisdn, password, msisdnVerifyPin);
	}
}
