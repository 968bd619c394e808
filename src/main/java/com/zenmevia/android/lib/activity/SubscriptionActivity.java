/*
 * Hosts the subscription fragment: a first creation builds it from the intent extras and adds it
 * to premium_container, a recreation picks up the copy the fragment manager restored, and
 * onBackPressed lets that fragment block the back key.
 */
package com.zenmevia.android.lib.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.fragment.SubscriptionFragment;
import com.zenmevia.android.theme.activity.ThemedActivity;

/**
 * Hosts SubscriptionFragment, which offers the store's subscription and buys it through the
 * billing client. Extras: log_source (where the screen was opened from, logged with the outcome),
 * highlight_feature_id (the feature asked for) and runout_id (1 before, 2 after the
 * subscription ran out).
 */
public class SubscriptionActivity extends ThemedActivity {

    private SubscriptionFragment fragment;

    @Override
    public void onBackPressed() {
        // Without a fragment back works as usual; otherwise the fragment decides.
        if (fragment == null || fragment.allowBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_activity);

        // Adding only on a fresh start keeps a restored fragment from getting a twin.
        if (savedInstanceState == null) {
            // A missing highlight_feature_id passes -1; a missing runout_id passes 0 - 1 = -1, and
            // runout_id 2 passes 1.
            Intent intent = getIntent();
            // The fragment counts the runout texts from 0, the callers from 1.
            fragment = SubscriptionFragment.newInstance(intent.getIntExtra("highlight_feature_id", -1), -1,
                    intent.getIntExtra("runout_id", 0) - 1, intent.getStringExtra("log_source"));
            getSupportFragmentManager().beginTransaction().add(R.id.premium_container, fragment).commit();
        } else {
            fragment = (SubscriptionFragment) getSupportFragmentManager().findFragmentById(R.id.premium_container);
        }
    }
}
