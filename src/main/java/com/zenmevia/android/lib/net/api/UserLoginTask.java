/*
 * Logs in off the UI thread with the given msisdn and password, but only when the app's auth
 * handler is a MysmsAuthHandler. For any other handler type it returns 0 without contacting the
 * server; otherwise the result is whatever that handler's login returns.
 */
package com.zenmevia.android.lib.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.api.auth.ApiAuthHandler;
import com.zenmevia.android.lib.net.api.auth.MysmsAuthHandler;

public class UserLoginTask extends AsyncTask<Void, Void, Integer> {

	private long msisdn;
	private String password;

	public UserLoginTask(long msisdn, String password) {
		this.msisdn = msisdn;
		this.password = password;
	}

	@Override
	protected Integer doInBackground(Void... params) {
	    ApiAuthHandler authHandler = App.getApiAuthHandler();
	    if (authHandler instanceof MysmsAuthHandler) {
	        return ((MysmsAuthHandler) authHandler).login(msisdn, password);
	    } else {
	        return 0;
	    }
	}

}
