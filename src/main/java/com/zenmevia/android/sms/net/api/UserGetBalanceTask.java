/*
 * Runs UserEndpoint.getBalance off the UI thread and hands its response, unchanged, to
 * onPostExecute.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.api.domain.user.UserGetBalanceResponse;

public class UserGetBalanceTask extends AsyncTask<Void, Void, UserGetBalanceResponse>
{
    @Override
    protected UserGetBalanceResponse doInBackground(Void... params)
    {
        return UserEndpoint.getBalance();
    }
}
