package com.zenmevia.android.lib.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.net.api.auth.ApiAuthHandler;
import com.zenmevia.android.lib.net.api.auth.GoogleAuthHandler;
import com.zenmevia.android.lib.net.api.auth.MysmsAuthHandler;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;

import org.apache.log4j.Logger;

/**
 * Shows the Google account connected to the user's account, connects another one chosen with
 * Google Sign-In, and disconnects it while the account can still log in with its password.
 */
public class GoogleAccountActivity extends ThemedActivity implements View.OnClickListener {

    private static Logger logger = Logger.getLogger(GoogleAccountActivity.class);

    private GoogleSignInClient googleSignInClient;
    private TextView currentName;
    private View disconnectLayout;

    private void connect(final String accountName, final String googleToken) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_connect_google_text), true);

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                GoogleAuthHandler authHandler = (GoogleAuthHandler) App.getApiAuthHandler(GoogleAuthHandler.class);
                // 99 stands for no Google handler in this app, reported as an error.
                return authHandler != null ? authHandler.connect(googleToken) : 99;
            }

            @Override
            protected void onPostExecute(Integer result) {
                progressDialog.dismiss();

                if (result == 0) {
                    App.getAccountPreferences().setGoogleAccountName(accountName);
                    Toast.makeText(GoogleAccountActivity.this, R.string.info_google_account_connected_text, Toast.LENGTH_SHORT).show();
                } else {
                    AlertUtil.showDialog(GoogleAccountActivity.this, result, R.string.alert_general_title);
                }
                update();
            }
        }.execute();
    }

    private void disconnect() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_wait_text), true);

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                GoogleAuthHandler authHandler = (GoogleAuthHandler) App.getApiAuthHandler(GoogleAuthHandler.class);
                return authHandler != null ? authHandler.disconnect(true) : 99;
            }

            @Override
            protected void onPostExecute(Integer result) {
                progressDialog.dismiss();

                if (result != 0) {
                    AlertUtil.showDialog(GoogleAccountActivity.this, result, R.string.alert_general_title);
                }
                update();
            }
        }.execute();
    }

    /**
     * Without its own login the account is reached through Google only, so it then cannot be
     * disconnected, as in the account screen.
     */
    private void update() {
        AccountPreferences preferences = App.getAccountPreferences();
        boolean connected = preferences.isGoogleAccountConnected();
        currentName.setText(connected ? preferences.getGoogleAccountName() : getString(R.string.account_google_none_text));

        ApiAuthHandler authHandler = App.getApiAuthHandler(MysmsAuthHandler.class);
        boolean canDisconnect = connected && authHandler != null && authHandler.hasCredentials();
        disconnectLayout.setVisibility(canDisconnect ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled sign-ins are ignored.
        if (requestCode == 9001 && resultCode == RESULT_OK && data != null) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                if (account != null && account.getIdToken() != null) {
                    connect(account.getEmail(), account.getIdToken());
                } else {
                    logger.warn("unable to get google token");
                }
            } catch (ApiException e) {
                logger.info("failed to sign in with google - status code: " + e.getStatusCode() + ", message: " + e.getMessage());
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sign_in_button) {
            startActivityForResult(googleSignInClient.getSignInIntent(), 9001);
        } else if (view.equals(disconnectLayout)) {
            disconnect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.google_account_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentName = (TextView) findViewById(R.id.currentName);

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(this);

        disconnectLayout = findViewById(R.id.disconnectLayout);
        disconnectLayout.setOnClickListener(this);

        // The same sign-in as on the welcome screen: the ID token is what the server checks.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_auth_client_id))
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        update();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
