/*
 * Shows the inherited welcome screen and, after its creation has run, clears the account's
 * first-start flag so later launches are not treated as first start.
 */
package com.zenmevia.android.sms.activity;

import android.os.Bundle;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.registration.WelcomeActivity;

public class FirstStartActivity extends WelcomeActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        App.getAccountPreferences().setFirstStart(false);
    }
}
