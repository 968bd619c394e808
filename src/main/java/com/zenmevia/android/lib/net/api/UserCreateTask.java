/*
 * Runs UserEndpoint.create off the UI thread with the msisdn, password and verification pin given
 * at construction, and returns its response as the task result; nothing here catches exceptions.
 */
package com.zenmevia.android.lib.net.api;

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
    protected UserCreateResponse doInBackground(Void... params) {
        return UserEndpoint.create(msisdn, password, msisdnVerifyPin);
    }

}
