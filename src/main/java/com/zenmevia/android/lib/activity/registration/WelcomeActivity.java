/*
 * Welcome screen that signs the user in with a Google account once both the terms and privacy
 * boxes are checked. The sign-in result yields an ID token, which is kept in googleToken and saved
 * across recreation. The server login with that token either finishes, or for result 1101 creates
 * an account for a country taken from telephony data or chosen in a picker. Both server calls run
 * in background tasks and share one progress dialog when creation follows the login directly.
 * doFinish and onLoggedIn act only when a token is present, and clicks on views other than the
 * sign-in button go to the base class's activation.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.BaseWelcomeActivity;
import com.zenmevia.android.lib.dialog.CountryPickerDialog;
import com.zenmevia.android.lib.net.api.auth.GoogleAuthHandler;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;

import java.util.Locale;

import org.apache.log4j.Logger;

public class WelcomeActivity extends BaseWelcomeActivity implements View.OnClickListener {

    private static Logger logger = Logger.getLogger(WelcomeActivity.class);

	private CheckBox termsCheckbox;
	private CheckBox privacyCheckbox;

    private GoogleSignInClient googleSignInClient = null;
    /**
     * ID token from the last Google sign-in; null until doGoogleLogin gets one, and restored in
     * onCreate from saved state.
     */
    private String googleToken = null;
    /**
     * Handler looked up in onCreate and used by onLoggedIn; the background tasks fetch their own
     * instance.
     */
    private GoogleAuthHandler authHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the token so that doFinish and onLoggedIn still work after the activity is
        // recreated.
        if (savedInstanceState != null) {
            googleToken = savedInstanceState.getString("google_token");
        }

        termsCheckbox = (CheckBox)findViewById(R.id.terms);
        termsCheckbox.setMovementMethod(LinkMovementMethod.getInstance());
        privacyCheckbox = (CheckBox)findViewById(R.id.privacy);
        privacyCheckbox.setMovementMethod(LinkMovementMethod.getInstance());

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(this);

        authHandler = (GoogleAuthHandler) App.getApiAuthHandler(GoogleAuthHandler.class);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_auth_client_id))
                .build();

        // Requesting an ID token with the configured client ID is what lets getIdToken return a
        // value in doGoogleLogin; without it googleToken would stay null.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Creates a server account for the Google token and the given country code off the UI thread.
     * It reuses a dialog passed from doGoogleSignIn or shows its own, and always dismisses it. On
     * result 0 it finishes with accountCreated true. Any other code, including 99 when no handler
     * is registered, is shown in an alert.
     */
    private void doGoogleAccountCreate(final String countryCode, ProgressDialog pd) {
        final ProgressDialog progessDialog = (pd == null) ?
                ProgressDialog.show(WelcomeActivity.this,
                        null, getString(R.string.progress_login_text), true, false)
                : pd;

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                GoogleAuthHandler authHandler = (GoogleAuthHandler) App.getApiAuthHandler(GoogleAuthHandler.class);
                int result = 99;
                if (authHandler != null) {
                    result = authHandler.create(googleToken, countryCode);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                progessDialog.dismiss();

                if (result == 0) {
                    doFinish(true);
                } else {
                    AlertUtil.showDialog(WelcomeActivity.this, result, R.string.alert_login_title);
                }
            }
        }.execute();
    }

    /**
     * Pulls the account from the sign-in task and stores its email before the server login. A
     * missing ID token is only logged, and a failed sign-in surfaces as ApiException, which is
     * also only logged, so neither case shows a dialog.
     */
    private void doGoogleLogin(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                googleToken = account.getIdToken();
                if (googleToken != null) {
                    App.getAccountPreferences().setGoogleAccountName(account.getEmail());
                    doGoogleSignIn(null);
                } else {
                    logger.warn("unable to get google token");
                }
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            logger.info("failed to login with google - status code: " + e.getStatusCode() + ", message: " + e.getMessage());
        }
    }

    /**
     * Logs in to the server with the stored token. Result 0 finishes without creating an account,
     * 1101 moves on to account creation, and any other result, including 99 when no handler is
     * found, only closes the dialog.
     */
    private void doGoogleSignIn(ProgressDialog pd) {
        final ProgressDialog progessDialog = (pd == null) ?
                ProgressDialog.show(WelcomeActivity.this,
                        null, getString(R.string.progress_login_text), true, false)
                : pd;

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                GoogleAuthHandler authHandler = (GoogleAuthHandler) App.getApiAuthHandler(GoogleAuthHandler.class);
                int result = 99;
                if (authHandler != null) {
                    result = authHandler.login(googleToken);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    progessDialog.dismiss();
                    doFinish(false);
                } else if (result == 1101) {
                    // no msisdn known for this account yet, create one for the user's country
                    String countryCode = TelephonyUtil.getCountryCode(WelcomeActivity.this);
                    // Without a telephony country the dialog closes and a picker is offered
                    // instead. It is preset to the locale's country in upper case, or "US" when
                    // the locale has none, and creation then shows its own dialog.
                    if (countryCode == null) {
                        progessDialog.dismiss();

                        String defaultCountry = Locale.getDefault().getCountry();
                        if (TextUtils.isEmpty(defaultCountry)) defaultCountry = "US";

                        CountryPickerDialog countryPickerDialog = new CountryPickerDialog(WelcomeActivity.this, defaultCountry.toUpperCase()) {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Only the positive button with a picked value starts creation;
                                // any button closes the picker.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    CountryPickerDialog picker = (CountryPickerDialog) dlg;
                                    String countryCode = picker.getValue();
                                    if (countryCode != null) {
                                        doGoogleAccountCreate(countryCode, null);
                                    }
                                }
                                dlg.dismiss();
                            }
                        };
                        countryPickerDialog.show();
                    } else {
                        // With a known country the same dialog stays up and the create task
                        // dismisses it.
                        doGoogleAccountCreate(countryCode, progessDialog);
                    }
                } else {
                    progessDialog.dismiss();
                }
            }
        }.execute();
    }

    @Override
    protected void doFinish(boolean accountCreated) {
        if (googleToken != null) {
            super.doFinish(accountCreated);
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.sign_in_button){
            // Sign-in starts only with both boxes checked, under request code 9001; otherwise an
            // alert with the not-accepted text is shown.
            if (termsCheckbox.isChecked() && privacyCheckbox.isChecked()) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 9001);
            } else {
                AlertUtil.createDialog(this, 0, R.string.alert_login_title, true)
                        .setMessage(R.string.alert_terms_privacy_not_accepted_text).show();
            }
        } else {
            // Every other view that reaches this listener goes to the base class's activation with
            // null.
            doActivation(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result with data for request 9001 is handled, so a cancelled sign-in
        // is ignored here.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 9001) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                doGoogleLogin(task);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore the token after recreation.
        outState.putString("google_token", googleToken);
    }

    @Override
    protected void onLoggedIn() {
        // Connects with the stored token through the handler obtained in onCreate; nothing happens
        // without a token.
        if (googleToken != null) {
            authHandler.connect(googleToken);
        }
    }
}
