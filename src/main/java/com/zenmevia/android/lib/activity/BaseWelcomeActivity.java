package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.registration.ActivationActivity;
import com.zenmevia.android.lib.activity.registration.RegistrationSuccessfulActivity;
import com.zenmevia.android.lib.util.SubscriptionUtil;

import java.util.Date;

/**
 * First screen of the onboarding. It hands over to the phone number activation, or finishes the
 * onboarding itself once a subclass has signed the user in. It closes as soon as any screen of
 * the flow reports the activation as completed.
 */
public class BaseWelcomeActivity extends Activity {

    private static final String ACTION_ACTIVATION_COMPLETED = "com.zenmevia.android.lib.ACTIVATION_COMPLETED";

    private static final int REQUEST_CODE_ACTIVATION = 1;

    private final BroadcastReceiver activationCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLoggedIn();
            finish();
        }
    };

    /**
     * Called by the screen that completed the login or registration.
     */
    public static void notifyActivationCompleted(Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_ACTIVATION_COMPLETED));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_activity);

        LocalBroadcastManager.getInstance(this).registerReceiver(activationCompletedReceiver,
                new IntentFilter(ACTION_ACTIVATION_COMPLETED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activationCompletedReceiver);
        super.onDestroy();
    }

    /**
     * Starts the phone number activation, prefilled with msisdn when one is known.
     */
    protected void doActivation(String msisdn) {
        Intent intent = new Intent(this, ActivationActivity.class);
        if (msisdn != null) {
            intent.putExtra("msisdn", msisdn);
        }
        startActivityForResult(intent, REQUEST_CODE_ACTIVATION);
    }

    /**
     * Ends the onboarding of a user signed in by the subclass: once the subscription is known, a
     * new account goes on to the registration summary, an existing one to the conversation list
     * with its device created.
     */
    protected void doFinish(final boolean accountCreated) {
        SubscriptionUtil.getInstance().getSubscription(new SubscriptionUtil.GetSubscriptionCallback() {
            @Override
            public void onCallback(int errorCode, Date active, int secure) {
                notifyActivationCompleted(BaseWelcomeActivity.this);

                if (accountCreated) {
                    startActivity(new Intent(BaseWelcomeActivity.this, RegistrationSuccessfulActivity.class));
                } else {
                    Intent intent = App.getIntentConversationList(BaseWelcomeActivity.this);
                    intent.putExtra("open_evernote_settings", true);
                    intent.putExtra("no_device_create", true);
                    startActivity(intent);

                    CreateDeviceActivity.createDevice(BaseWelcomeActivity.this, true);
                }
            }
        });
    }

    /**
     * The activation found an existing account for the prefilled number, which the subclass has
     * signed in already.
     */
    protected void onMsisdnToActivateExists() {
        doFinish(false);
    }

    /**
     * Called when the activation is completed, just before this screen closes.
     */
    protected void onLoggedIn() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the activation's answer for a number whose account exists already.
        if (requestCode == REQUEST_CODE_ACTIVATION && resultCode == 1000) {
            onMsisdnToActivateExists();
        }
    }
}
