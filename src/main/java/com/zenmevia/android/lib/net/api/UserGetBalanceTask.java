/*
 * Fetches the account balance off the UI thread through UserEndpoint.getBalance and returns the
 * unchanged response as the task result.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.user.UserGetBalanceResponse;

public class UserGetBalanceTask extends AsyncTask<Void, Void, UserGetBalanceResponse> {

	public UserGetBalanceTask() {
	}

	@Override
	protected UserGetBalanceResponse doInBackground(Void... params) {
	    return UserEndpoint.getBalance();
	}

}
