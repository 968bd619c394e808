/*
 * Drives phone-number registration. It takes a number from the launching intent and has it
 * verified, either by matching the SIM's own line number or through a separate verification screen
 * that returns a code. It then creates the account with a generated password, logs in, loads the
 * subscription and hands over to the success screen. State carried between these steps lives in
 * verifyMsisdn and verifyPin, which onActivityResult and doRegistration update. Each network step
 * runs as a task whose completion callback starts the next one, and the progress dialog shown for
 * account creation is passed along so it stays up until the subscription call returns or an error
 * is shown.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.BaseWelcomeActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserCreateTask;
import com.zenmevia.android.lib.net.api.UserLoginTask;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil.GetSubscriptionCallback;
import com.zenmevia.android.lib.util.SystemUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;
import com.zenmevia.api.domain.user.UserCreateResponse;

import java.security.SecureRandom;
import java.util.Date;

public class RegistrationActivity extends ToolbarActivity implements View.OnClickListener {
    
    /**
     * Number being registered, normalized in onCreateSuper; doRegistration may replace it with a
     * number returned by the verification screen.
     */
    private String verifyMsisdn = null;
    /**
     * Verification state: -1 means the number still has to be verified, and 0 means it was
     * verified without a code (SIM match or RESULT_OK from the verification screen). A positive
     * value is the code that screen returned as its result code.
     */
    private int verifyPin = -1;
    /**
     * Set from the change_password extra; when true the SIM-number shortcut is skipped and the
     * flag is passed on to the verification screen as secure.
     */
    private boolean verifySecure;
    private boolean trackMsisdnVerifyedActivity;
    
    private Button buttonOk;

    /**
     * Registers again with whatever code verifyPin currently holds, passing no result intent so
     * verifyMsisdn is kept.
     */
    private void doRegistration() {
        doRegistration(verifyPin, null);
    }
    
    /**
     * Builds an 8-character password of 4 lowercase letters and 4 digits. Letters are appended
     * first, then each digit is inserted at a random index below the current length, so it always
     * lands before the last letter and the string ends in a letter. Example: "kpqa" with digit 7
     * at index 2 gives "kp7qa", and three more insertions reach length 8.
     */
    public static String generatePassword() {
        SecureRandom random = new SecureRandom();
        String password = "";
        while (password.length() < 4) password = password + "abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(26));
        while (password.length() < 8) {
            char digit = "0123456789".charAt(random.nextInt(10));
            int index = random.nextInt(password.length());
            password = password.substring(0, index) + digit + password.substring(index, password.length());
        }
        return password;
    }
    
    /**
     * Loads the subscription after a successful login and then completes registration, whatever
     * error code the callback reports. A dialog passed in is reused and dismissed here; null makes
     * it show its own wait dialog.
     */
    private void onLoggedInAfterRegistration(ProgressDialog pd) {
        final ProgressDialog progessDialog = (pd == null) ?
                ProgressDialog.show(RegistrationActivity.this, 
                        null, getString(R.string.progress_wait_text), true)
                : pd;
        
        SubscriptionUtil.getInstance().getSubscription(new GetSubscriptionCallback() {
            
            @Override
            public void onCallback(int errorCode, Date active, int secure) {
                progessDialog.dismiss();

                RegistrationActivity.this.finishRegistration(false);
            }
        });
    }
    
    /**
     * Chooses between registering right away and launching the verification screen. The shortcut
     * needs three things: not the secure flow, the allow_skip_validation resource set, and no su
     * binary on the device. Then a SIM line number equal to the requested one counts as verified
     * with code 0.
     */
    protected void doMsisdnVerify(String msisdn) {
        if (!verifySecure
                && this.getResources().getBoolean(R.bool.allow_skip_validation)
                && !SystemUtil.hasSuBinary()) {
            // skip activation if current sim card contains number to verify
            // if device was rooted possibility to circomvent exists
            String currentMsisdn = TelephonyUtil.getLineNumber(this);
            // The line number may come back without a leading plus, so one is added before
            // normalizing and both sides are compared in the same form.
            if (currentMsisdn != null && !currentMsisdn.startsWith("+")) {
                currentMsisdn = "+" + currentMsisdn;
            }
            if ((currentMsisdn != null)
                        && (I18n.normalizeMsisdnApi(currentMsisdn) == I18n.normalizeMsisdnApi(msisdn))) {
                verifyMsisdn = msisdn;
                verifyPin = 0;
                doRegistration();
                return;
            }
        }
        
        // A code of 0 from an earlier attempt is not reused; resetting it to -1 makes the
        // verification screen show again instead of registering without a code.
        if (verifyPin == 0) {
            verifyPin = -1;
        }
        // A different number, or no code yet, starts the verification screen under request code 1.
        // Otherwise the positive code stored from a previous verification is reused.
        if (!msisdn.equals(verifyMsisdn) 
                || (verifyPin == -1)) {
            verifyMsisdn = msisdn;
            verifyPin = -1;
            
            Intent verifyIntent = new Intent(this, MsisdnVerifyActivity.class);
            verifyIntent.putExtra("msisdn", msisdn);
            verifyIntent.putExtra("secure", verifySecure);
            startActivityForResult(verifyIntent, 1);
        } else {
            doRegistration();
        }
    }

    /**
     * Marks activation complete and opens the success screen, passing the flag that hides its
     * password-change section. It then closes this screen with RESULT_OK for whoever started it.
     */
    protected void finishRegistration(boolean hidePasswordChange) {
        BaseWelcomeActivity.notifyActivationCompleted(this);
        Intent registrationSuccessfulIntent = new Intent(RegistrationActivity.this, RegistrationSuccessfulActivity.class);
        registrationSuccessfulIntent.putExtra("hide_password_change", hidePasswordChange);
        startActivity(registrationSuccessfulIntent);
        Toast.makeText(RegistrationActivity.this, R.string.info_account_created_text, Toast.LENGTH_SHORT).show();
        
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request 1 is the verification screen. RESULT_OK means verified with code 0, and a
        // positive result code is itself the code. -4 opens the not-possible screen while this one
        // stays open, and any other result, such as RESULT_CANCELED, closes this screen.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                trackMsisdnVerifyedActivity = true;
                
                doRegistration(0, data);
            } else {
                if (resultCode > 0) {
                    trackMsisdnVerifyedActivity = true;
                    
                    doRegistration(resultCode, data);
                } else {
                    if (resultCode == -4) {
                        showRegistrationNotPossible();
                    } else {
                        finish();
                    }
                }
            }
        } else if (requestCode == 2) {
            // For request 2, a successful result goes straight to the post-login steps with a
            // fresh wait dialog; any other result is passed back to the caller as this screen's
            // own result.
            if (resultCode == Activity.RESULT_OK) {
                onLoggedInAfterRegistration(null);
            } else {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the OK button acts, and it re-runs the verification decision for the current
        // number.
        if (view.equals(buttonOk)) {
            doMsisdnVerify(verifyMsisdn);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateSuper(savedInstanceState);
    }
    
    /**
     * Reads the number, the change_password flag and optional confirmation text from the launching
     * intent. Without a number the screen finishes at once and no views are bound. Otherwise the
     * number is normalized before display and before any verification uses it.
     */
    protected void onCreateSuper(Bundle savedInstanceState) {
        setContentView(R.layout.registration_activity);
        initToolbar();
        getToolbar().setLogo(com.zenmevia.android.lib.R.drawable.logo);
        
        final Intent intent = getIntent();

        verifyMsisdn = intent.getStringExtra("msisdn");
        verifySecure = intent.getBooleanExtra("change_password", false);
        String confirmText = intent.getStringExtra("confirm_text");
        
        if (verifyMsisdn == null) {
            finish();
            return;
        }
        verifyMsisdn = I18n.normalizeMsisdn(verifyMsisdn);

        TextView msisdnTextView = (TextView) findViewById(R.id.msisdn);
        TextView confirmTextTextView = (TextView) findViewById(R.id.confirmText);

        msisdnTextView.setText(verifyMsisdn);
        if (confirmText != null) {
            confirmTextTextView.setText(confirmText);
        }
        buttonOk = (Button) findViewById(R.id.ok);
        buttonOk.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the SMS permission check on every resume, with 255 as the request code.
        PermissionUtil.checkSmsPermission(this, 255);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        if (trackMsisdnVerifyedActivity) {
            trackMsisdnVerifyedActivity = false;
        }
    }
    
    protected void showRegistrationNotPossible() {
        Intent intent = new Intent(this, RegistrationNotPossibleActivity.class);
        startActivity(intent);
    }
    
    /**
     * Stores the code, takes a changed number from the verification result if one is present, then
     * creates the account with a fresh generated password. On success the password is saved under
     * the normalized number and login runs with the same credentials. The progress dialog is
     * handed on and is only dismissed when an error is shown or the subscription call returns.
     */
    protected void doRegistration(int pin, Intent intent) {
        verifyPin = pin;
        
        // number might be modified by PIN verification
        if (intent != null && intent.hasExtra("msisdn")) {
            String modifiedMsisdn = intent.getStringExtra("msisdn");
            if (modifiedMsisdn != null) {
                verifyMsisdn = modifiedMsisdn;
            }
        }
        
        final ProgressDialog progressDialog = ProgressDialog.show(this, 
                null, this.getString(R.string.progress_registering_text), true);
        
        final long msisdn = I18n.normalizeMsisdnApi(verifyMsisdn);
        final String password = generatePassword();
        
        UserCreateTask userCreateTask = new UserCreateTask(msisdn, password, pin) {
            
            @Override
            protected void onPostExecute(UserCreateResponse response) {
                if (response.getErrorCode() == 0) {
                    App.getAccountPreferences().setMsisdnPassword(I18n.normalizeMsisdn(msisdn), password);
                    // Any cached auth token is dropped so that no token from before this account
                    // creation is reused by the following login.
                    App.getApiAuthHandler().invalidateAuthToken();
                    
                    UserLoginTask userLoginTask = new UserLoginTask(msisdn, password) {
                        
                        @Override
                        protected void onPostExecute(Integer result) {
                            if (result == 0) {
                                onLoggedInAfterRegistration(progressDialog);
                            } else {
                                progressDialog.dismiss();
                                AlertUtil.showDialog(RegistrationActivity.this, result, R.string.alert_login_title);
                            }
                        }
                    };
                    userLoginTask.execute();
                } else {
                    progressDialog.dismiss();
                    
                    if (response.getErrorCode() == 400) {
                        // user has to request a new activation code
                        verifyPin = -1;
                    }

                    // The error dialog is built from the response's error code. When it is
                    // dismissed this screen closes with RESULT_CANCELED, so the user does not come
                    // back to the OK button after a failed creation.
                    AlertDialog.Builder errorDialogBuilder = AlertUtil.createDialog(RegistrationActivity.this, response.getErrorCode(), R.string.alert_registration_title, false);
                    errorDialogBuilder.show().setOnDismissListener(new OnDismissListener() {
                        
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // 103 opens LoginActivity, and this screen still finishes with
                            // RESULT_CANCELED.
                            if (response.getErrorCode() == 103) {
                                // the user has to log in instead
                                Intent loginIntent = new Intent(RegistrationActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                            }
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }
        };
        userCreateTask.execute();
    }
    
}
