/*
 * Verifies a phone number off the UI thread; the PIN comes as the first execute argument.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.user.UserVerifyMsisdnResponse;

public class UserVerifyMsisdnTask  extends AsyncTask<String, Void, UserVerifyMsisdnResponse>
{
    private long msisdn;

    public UserVerifyMsisdnTask(long msisdn)
    {
        this.msisdn = msisdn;
    }
    
    @Override
    protected UserVerifyMsisdnResponse doInBackground(String... params)
    {
        // A missing or non-numeric PIN throws here, and nothing in this method catches it.
        return UserEndpoint.verifyMsisdn(msisdn, Integer.parseInt(params[0]));
    }
}
