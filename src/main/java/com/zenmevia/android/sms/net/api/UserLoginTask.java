/*
 * Runs a login off the UI thread by passing the number and password given to the constructor to
 * the app-wide auth handler, and returns that handler's integer result.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.sms.App;

public class UserLoginTask extends AsyncTask<Void, Void, Integer>
{
    private long msisdn;
    private String password;
    
    public UserLoginTask(long msisdn, String password)
    {
        this.msisdn = msisdn;
        this.password = password;
    }
    
    @Override
    protected Integer doInBackground(Void... params)
    {
        ApiAuthHandler apiAuthHandler = App.getApiAuthHandler();
        return apiAuthHandler.authenticate(msisdn, password);
    }
}
