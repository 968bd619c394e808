/*
 * Hosts the plan-upgrade fragment in the same layout and container as the subscription screen,
 * clears the pending-upgrade flag on a first creation, and lets the fragment block the back key.
 */
package com.zenmevia.android.lib.activity;

import android.os.Bundle;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.fragment.SubscriptionUpgradeFragment;
import com.zenmevia.android.theme.activity.ThemedActivity;

/**
 * Hosts SubscriptionUpgradeFragment, the notice that the user's plan has a newer version. The
 * pending upgrade notice counts as shown once this screen opens, so the screens that check for it
 * do not open it again.
 */
public class SubscriptionUpgradeActivity extends ThemedActivity {

    private SubscriptionUpgradeFragment fragment;

    @Override
    public void onBackPressed() {
        if (fragment == null || fragment.allowBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_activity);

        if (savedInstanceState == null) {
            // Cleared only on a fresh start, before the fragment is added; a rotation leaves the
            // flag alone.
            App.getAccountPreferences().setSubscriptionUpgradePending(false);

            // A missing highlight_feature_id is passed as -1.
            fragment = SubscriptionUpgradeFragment.newInstance(getIntent().getIntExtra("highlight_feature_id", -1));
            getSupportFragmentManager().beginTransaction().add(R.id.premium_container, fragment).commit();
        } else {
            // After a recreation the fragment manager has restored the fragment, so it is only
            // looked up.
            fragment = (SubscriptionUpgradeFragment) getSupportFragmentManager().findFragmentById(R.id.premium_container);
        }
    }
}
