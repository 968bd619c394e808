/*
 * Account settings screen that shows the phone number, a masked password, the linked Google
 * account and the subscription state, and sends taps to the screens or actions that change them.
 * onCreate looks up the views and registers this activity as the click listener for the rows.
 * onResume re-reads the number, password, Google and subscription values from AccountPreferences,
 * so changes made in the launched screens show on return. updateSubscription picks a display state
 * and stores an action tag on the subscription row, which onClick reads later to decide what a tap
 * does. Deleting the account calls the server off the main thread, then clears local account data
 * and opens the welcome screen.
 */
package com.zenmevia.android.lib.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.registration.MsisdnChangeActivity;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.net.api.auth.ApiAuthHandler;
import com.zenmevia.android.lib.net.api.auth.GoogleAuthHandler;
import com.zenmevia.android.lib.net.api.auth.MysmsAuthHandler;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;
import com.zenmevia.api.domain.config.ConfigProduct;
import com.zenmevia.api.domain.user.UserDeleteResponse;

@SuppressLint("NewApi")
public class AccountActivity extends ThemedActivity implements View.OnClickListener
{
    /**
     * Set in onCreate only when a Google auth handler is registered; it gates both the Google
     * section's visibility and its refresh in onResume.
     */
    private boolean allowGoogle = false;

    private View msisdnChangeLayout;
    private TextView textViewMsisdn;
    private TextView buttonMsisdnChange;

    private View passwordChangeLayout;
    private TextView textViewPassword;

    private View googleHeader;
    private View googleLayout;
    private View googleSeparator;
    private TextView googleAddress;
    private View googleChange;

    private View deleteLayout;
    private View redeemLayout;

    private View subscriptionHeader;
    private View subscriptionLayout;
    private View subscriptionSeparator;
    private TextView subscriptionStatusTextView;
    private TextView subscriptionAction;

    /**
     * The log_source extra tells the subscription screen where it was opened from: "account" here
     * and "account-extend" from extendSubscription.
     */
    private void activateSubscription()
    {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        intent.putExtra("log_source", "account");
        startActivity(intent);
    }

    /**
     * An indeterminate dialog blocks the screen while deactivating. The callback refreshes the
     * subscription row whether or not it succeeded, then removes the dialog.
     */
    private void deactivateSubscription()
    {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_wait_text), true);
        SubscriptionUtil.getInstance().deactivateSubscription(new SubscriptionUtil.DeactivateSubscriptionCallback()
        {
            public void onCallback(boolean success)
            {
                updateSubscription();
                progressDialog.dismiss();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void doDeleteAccount()
    {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.progress_account_deleting_text));
        dialog.show();

        new AsyncTask<Void, Void, UserDeleteResponse>()
        {
            @Override
            protected UserDeleteResponse doInBackground(Void... params)
            {
                return UserEndpoint.delete();
            }

            @Override
            protected void onPostExecute(UserDeleteResponse response)
            {
                dialog.dismiss();
                // Error code 0 means the server deleted the user. Only then is local state cleared
                // through invalidateAccount and the welcome screen shown. Any other code is shown
                // in an error dialog and local data is kept.
                if (response.getErrorCode() == 0)
                {
                    App.getAccountManager().invalidateAccount();

                    Toast.makeText(AccountActivity.this, R.string.info_account_deleted_text, Toast.LENGTH_SHORT).show();

                    App.showWelcomeScreen(AccountActivity.this);
                }
                else
                {
                    AlertUtil.showDialog(AccountActivity.this, response.getErrorCode(), R.string.alert_general_title);
                }
            }
        }.execute();
    }

    private void extendSubscription()
    {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        intent.putExtra("log_source", "account-extend");
        startActivity(intent);
    }

    /**
     * Maps the stored status code to the row. Status 2 shows the period end date and hides the
     * action. Status 1 adds a month or year extension note and an unsubscribe action. Status 0
     * shows the date with an extend action, but only for some products. Status 3 shows inactive
     * with an activate action. Any other case, and a disabled subscription feature, hides the
     * header, row and separator.
     */
    private void updateSubscription()
    {
        if (SubscriptionUtil.getInstance().isSubscriptionEnabled())
        {
            int subscriptionStatus = App.getAccountPreferences().getSubscriptionStatus();
            int subscriptionProduct = App.getAccountPreferences().getSubscriptionProductId();

            if (subscriptionStatus == 2)
            {
                subscriptionStatusTextView.setText(getString(R.string.account_subscription_status_active_text, DateFormat.getDateFormat(this).format(App.getAccountPreferences().getSubscriptionPeriodEnd())));
                subscriptionStatusTextView.setVisibility(View.VISIBLE);
                subscriptionAction.setVisibility(View.INVISIBLE);

                subscriptionHeader.setVisibility(View.VISIBLE);
                subscriptionLayout.setVisibility(View.VISIBLE);
                subscriptionSeparator.setVisibility(View.VISIBLE);
            }
            else if (subscriptionStatus == 1)
            {
                ConfigProduct product = SubscriptionUtil.getInstance().getProductFromProductId(subscriptionProduct);

                // The suffix stays empty unless the product is found and lasts 1 or 12. For
                // example, a length of 6 or an unknown product id adds no note.
                String extend = "";
                if (product != null && product.getSubscriptionLength() == 1)
                {
                    extend = getString(R.string.account_subscription_status_extend_month_text);
                }
                else if (product != null && product.getSubscriptionLength() == 12)
                {
                    extend = getString(R.string.account_subscription_status_extend_year_text);
                }

                subscriptionStatusTextView.setText(getString(R.string.account_subscription_status_active_text, DateFormat.getDateFormat(this).format(App.getAccountPreferences().getSubscriptionPeriodEnd())) + extend);
                subscriptionStatusTextView.setVisibility(View.VISIBLE);
                subscriptionAction.setText(R.string.button_unsubscribe_text);
                subscriptionLayout.setTag("deactivate");

                subscriptionHeader.setVisibility(View.VISIBLE);
                subscriptionLayout.setVisibility(View.VISIBLE);
                subscriptionSeparator.setVisibility(View.VISIBLE);
            }
            else if (subscriptionStatus == 0 && (subscriptionProduct == 0 || subscriptionProduct >= 65532))
            {
                subscriptionStatusTextView.setText(getString(R.string.account_subscription_status_active_text, DateFormat.getDateFormat(this).format(App.getAccountPreferences().getSubscriptionPeriodEnd())));
                subscriptionStatusTextView.setVisibility(View.VISIBLE);
                subscriptionAction.setText(R.string.button_extend_text);
                subscriptionLayout.setTag("extend");

                subscriptionHeader.setVisibility(View.VISIBLE);
                subscriptionLayout.setVisibility(View.VISIBLE);
                subscriptionSeparator.setVisibility(View.VISIBLE);
            }
            else if (subscriptionStatus == 3)
            {
                subscriptionStatusTextView.setText(R.string.account_subscription_status_inactive_text);
                subscriptionStatusTextView.setVisibility(View.VISIBLE);
                subscriptionAction.setText(R.string.button_activate_text);
                subscriptionLayout.setTag("activate");

                subscriptionHeader.setVisibility(View.VISIBLE);
                subscriptionLayout.setVisibility(View.VISIBLE);
                subscriptionSeparator.setVisibility(View.VISIBLE);
            }
            else
            {
                subscriptionHeader.setVisibility(View.GONE);
                subscriptionLayout.setVisibility(View.GONE);
                subscriptionSeparator.setVisibility(View.GONE);
            }
        }
        else
        {
            subscriptionHeader.setVisibility(View.GONE);
            subscriptionLayout.setVisibility(View.GONE);
            subscriptionSeparator.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    public void onClick(View view)
    {
        // Views are matched against the references stored in onCreate, so each row needs its own
        // field here.
        if (view.equals(msisdnChangeLayout))
        {
            startActivity(new Intent(this, MsisdnChangeActivity.class));
        }
        else if (view.equals(passwordChangeLayout))
        {
            startActivity(new Intent(this, PasswordChangeActivity.class));
        }
        else if (view.equals(googleLayout))
        {
            startActivity(new Intent(this, GoogleAccountActivity.class));
        }
        else if (view.equals(subscriptionLayout))
        {
            // The tag written by updateSubscription picks the action. A row with none of these
            // tags does nothing on tap.
            if ("activate".equals(view.getTag()))
            {
                activateSubscription();
            }
            else if ("deactivate".equals(view.getTag()))
            {
                deactivateSubscription();
            }
            else if ("extend".equals(view.getTag()))
            {
                extendSubscription();
            }
        }
        else if (view.equals(deleteLayout))
        {
            // Deletion needs confirmation. The cancel button has no listener, so it only closes
            // the dialog.
            AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, R.string.dialog_account_title, R.string.dialog_account_delete_text, true);
            builder.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    doDeleteAccount();
                }
            });
            builder.setNegativeButton(R.string.button_cancel_text, null);
            builder.show();
        }
        else if (view.equals(redeemLayout))
        {
            startActivity(new Intent(this, TokenActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity);

        initToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textViewMsisdn = (TextView) findViewById(R.id.msisdn);
        buttonMsisdnChange = (TextView) findViewById(R.id.msisdn_change);
        textViewPassword = (TextView) findViewById(R.id.password);
        googleHeader = findViewById(R.id.googleHeader);
        googleLayout = findViewById(R.id.googleLayout);
        googleAddress = (TextView) findViewById(R.id.googleAddress);
        googleChange = findViewById(R.id.googleChange);
        googleSeparator = findViewById(R.id.google_separator_line);
        subscriptionSeparator = findViewById(R.id.subscription_separator_line);

        msisdnChangeLayout = findViewById(R.id.msisdn_change_layout);
        passwordChangeLayout = findViewById(R.id.password_change_layout);
        deleteLayout = findViewById(R.id.delete_layout);
        redeemLayout = findViewById(R.id.redeem_layout);

        googleLayout.setOnClickListener(this);
        msisdnChangeLayout.setOnClickListener(this);
        passwordChangeLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        redeemLayout.setOnClickListener(this);

        // check if google account is allowed for this app version
        allowGoogle = App.getApiAuthHandler(GoogleAuthHandler.class) != null;

        // check Google Play Services
        if (allowGoogle && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
        {
            // The Google rows are shown only when the handler exists and Play Services report
            // success. Otherwise their visibility stays as the layout sets it.
            googleHeader.setVisibility(View.VISIBLE);
            googleLayout.setVisibility(View.VISIBLE);
            googleSeparator.setVisibility(View.VISIBLE);
        }

        // The subscription views must be assigned here, before onResume calls updateSubscription,
        // which writes to all of them.
        subscriptionHeader = findViewById(R.id.subscriptionHeader);
        subscriptionLayout = findViewById(R.id.subscriptionLayout);
        subscriptionStatusTextView = (TextView) findViewById(R.id.subscriptionStatus);
        subscriptionAction = (TextView) findViewById(R.id.subscriptionAction);
        subscriptionLayout.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up navigation finishes the screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AccountPreferences accountPreferences = App.getAccountPreferences();

        String msisdn = accountPreferences.getMsisdn();
        // A verified number is shown with a change button. Without one, the number is looked up
        // from the SIM line, then from the stored own number, then by searching messages. A number
        // found by the search is saved so later resumes skip the search, and the button asks for
        // verification.
        if (msisdn != null)
        {
            textViewMsisdn.setText(accountPreferences.getMsisdn());
            buttonMsisdnChange.setText(R.string.button_change_text);
        }
        else
        {
            msisdn = TelephonyUtil.getLineNumber(this);
            if (TextUtils.isEmpty(msisdn))
            {
                msisdn = accountPreferences.getMyMsisdn();
                if (TextUtils.isEmpty(msisdn))
                {
                    msisdn = MessageManager.searchOwnMsisdn(this);
                    if (!TextUtils.isEmpty(msisdn))
                    {
                        accountPreferences.setMyMsisdn(msisdn);
                    }
                }
            }
            // If every lookup fails, an empty string is put into the not-validated text.
            textViewMsisdn.setText(getString(R.string.account_msisdn_not_validated_text, TextUtils.isEmpty(msisdn) ? "" : msisdn));
            buttonMsisdnChange.setText(R.string.button_verify_text);
        }

        String password = accountPreferences.getPassword();
        if (TextUtils.isEmpty(password))
        {
            // With no stored password, a six-character placeholder is masked instead. The mask
            // turns each character into x, so a stored "abc1" shows as "xxxx".
            password = "xxxxxx";
        }
        textViewPassword.setText(password.replaceAll(".", "x"));

        if (allowGoogle)
        {
            AccountPreferences prefs = App.getAccountPreferences();

            boolean accountConnected = prefs.isGoogleAccountConnected();
            // The Google account name is shown only while connected; otherwise a fixed "none" text
            // is shown.
            String googleAddressText = accountConnected ? prefs.getGoogleAccountName() : getString(R.string.account_google_none_text);
            googleAddress.setText(googleAddressText);

            ApiAuthHandler authHandler = App.getApiAuthHandler(MysmsAuthHandler.class);

            boolean showChangeButton = true;
            // The change button is hidden when a Google account is connected and the second auth
            // handler looked up here is missing or has no credentials. It is kept invisible, not
            // gone, so the row's layout does not shift.
            if (accountConnected && (authHandler == null || !authHandler.hasCredentials()))
            {
                showChangeButton = false;
            }

            googleChange.setVisibility(showChangeButton ? View.VISIBLE : View.INVISIBLE);
        }

        // Runs on every resume, so a subscription bought or cancelled in SubscriptionActivity
        // shows up when the user returns.
        updateSubscription();
    }
}
