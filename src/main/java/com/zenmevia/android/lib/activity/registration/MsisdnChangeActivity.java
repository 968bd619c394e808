/*
 * Changes the account's phone number after proving that the new one belongs to the user. The OK
 * button validates the typed number, then doMsisdnVerify either skips verification when the
 * device's line number matches or probes whether the number already has an account and opens
 * MsisdnVerifyActivity with request code 1. The verify result comes back as a pin, 0 for none or a
 * positive entered pin, and goes into doMsisdnChange, which sends it to the server. A 103 reply
 * leads to doTakeOverAccount, which creates the account under the new number through the Google
 * sign-in. verifyMsisdn and verifyPin carry the number and pin across these asynchronous steps.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountManager;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.net.api.UserVerifyMsisdnTask;
import com.zenmevia.android.lib.net.api.auth.GoogleAuthHandler;
import com.zenmevia.android.lib.net.api.auth.MysmsAuthHandler;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.lib.util.SystemUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.android.lib.view.CountryChooserView;
import com.zenmevia.android.lib.view.InputMaskView;
import com.zenmevia.android.theme.activity.ToolbarActivity;
import com.zenmevia.api.domain.Response;
import com.zenmevia.api.domain.user.UserVerifyMsisdnResponse;

import java.util.Date;

public class MsisdnChangeActivity extends ToolbarActivity implements View.OnClickListener, CountryChooserView.OnCountrySelectListener {
    private CountryChooserView countryChooser;
    private InputMaskView msisdnView;
    private Button buttonOk;

    /**
     * The number being verified, in display form; doMsisdnChange may replace it with the number
     * returned by the verify screen.
     */
    private String verifyMsisdn;

    /**
     * -1 means verifyMsisdn is not verified yet, 0 means it was verified without a pin, and a
     * positive value is the pin the user entered.
     */
    private int verifyPin;

    private void doMsisdnChange() {
        doMsisdnChange(this.verifyPin, null);
    }

    /**
     * Both auth handlers must exist and the Google handler must be signed in; otherwise the dialog
     * for code 103 is shown and no task runs.
     */
    private void doTakeOverAccount(final long msisdn, final int verifyCode) {
        final GoogleAuthHandler googleHandler = (GoogleAuthHandler) App.getApiAuthHandler(GoogleAuthHandler.class);
        final MysmsAuthHandler mysmsHandler = (MysmsAuthHandler) App.getApiAuthHandler(MysmsAuthHandler.class);
        if(googleHandler == null || mysmsHandler == null || !googleHandler.isAuthenticated()) {
            AlertUtil.showDialog(this, 103, R.string.alert_msisdn_change_title, false);
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(MsisdnChangeActivity.this, null, getString(R.string.progress_wait_text), true);
        new AsyncTask<Void, Void, Integer>() {
            // Returns 99 when no Google token is obtained. Otherwise it creates a user for the
            // number with a generated password and the verify pin. Only if that succeeds does it
            // disconnect Google and log in with the generated password. After a login result of 0
            // it invalidates the device id, writes back the account name read earlier and
            // reconnects with the same token. The result is the login code or the create error.
            @Override
            protected Integer doInBackground(Void... params) {
                final String token = googleHandler.createToken();
                if(token != null) {
                    final String email = App.getAccountPreferences().getGoogleAccountName();

                    final String generatedPassword = RegistrationActivity.generatePassword();
                    Response response = UserEndpoint.create(msisdn, generatedPassword, verifyCode);
                    if(response.getErrorCode() == 0) {
                        UserEndpoint.changePassword(RegistrationActivity.generatePassword());
                        googleHandler.disconnect(false);
                        int errorCode = mysmsHandler.login(msisdn, generatedPassword);
                        if(errorCode == 0) {
                            AccountManager.invalidateDeviceId();
                            App.getAccountPreferences().setGoogleAccountName(email);
                            googleHandler.connect(token);
                        }
                        return errorCode;
                    }
                    return response.getErrorCode();
                }
                return 99;
            }

            @Override
            protected void onPostExecute(Integer errorCode) {
                progressDialog.dismiss();
                if(errorCode == 0) {
                    // notify user
                    Toast.makeText(MsisdnChangeActivity.this, R.string.info_msisdn_changed_text, Toast.LENGTH_SHORT).show();

                    // Device creation waits for the subscription lookup to answer, while finish()
                    // below runs at once.
                    SubscriptionUtil.getInstance().getSubscription(new SubscriptionUtil.GetSubscriptionCallback() {
                        @Override
                        public void onCallback(int licenseType, Date licenseExpiryDate, int messagesRemaining) {
                            CreateDeviceActivity.createDevice(MsisdnChangeActivity.this, true);
                        }
                    });
                    MsisdnChangeActivity.this.finish();
                }
                else {
                    // If the Google handler still reports being signed in, the error dialog is
                    // shown. If it no longer does, as can follow the disconnect above, the screen
                    // goes back to the conversation list with the screens above it cleared.
                    if(googleHandler.isAuthenticated()) {
                        AlertUtil.showDialog(MsisdnChangeActivity.this, errorCode, R.string.alert_msisdn_change_title, false);
                    }
                    else {
                        Intent newMainActivity = App.getIntentConversationList(MsisdnChangeActivity.this);
                        newMainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MsisdnChangeActivity.this.startActivity(newMainActivity);
                        MsisdnChangeActivity.this.finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * The normalized form built from the chosen country and the raw field text is what validation,
     * verification and the line-number comparison use.
     */
    private String getMsisdn() {
        return I18n.normalizeMsisdn(this.countryChooser.getCountryCode(), this.msisdnView.getText());
    }

    private void showRegistrationNotPossible() {
        final Intent intent = new Intent(this, RegistrationNotPossibleActivity.class);
        startActivity(intent);
    }

    /**
     * A mask count of 1 gives the grouped pattern, with '#' as a digit slot. Any other count
     * removes the mask and caps the length at the msisdn_max_length resource. The text is read
     * before the mask changes and set back after update(), so the typed digits survive a country
     * switch.
     */
    private void updateInputMaskView(int maskCount) {
        String msisdn = this.msisdnView.getText();
        if(maskCount == 1) {
            this.msisdnView.setMask("###-###-####");
        } else {
            this.msisdnView.setMask(null);
            this.msisdnView.setMaxLength(getResources().getInteger(R.integer.msisdn_max_length));
        }
        this.msisdnView.setCharRepresentation('#');
        this.msisdnView.update();

        if(msisdn != null) {
            this.msisdnView.setText(msisdn);
        }
    }

    protected void doMsisdnVerify(final String msisdn) {
        // skip verification if allowed and the number matches the device's line number
        if(getResources().getBoolean(R.bool.allow_skip_validation) && !SystemUtil.hasSuBinary()) {
            String phoneNumber = TelephonyUtil.getLineNumber(MsisdnChangeActivity.this);
            if (phoneNumber != null && !phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }
            if (phoneNumber != null && I18n.normalizeMsisdnApi(phoneNumber) == I18n.normalizeMsisdnApi(msisdn)) {
                this.verifyMsisdn = msisdn;
                this.verifyPin = 0;
                doMsisdnChange();
                return;
            }
        }

        // A pin of 0 from an earlier pass is reset to -1, so only a positive pin for the same
        // number skips the verify screen. For example, the same number with verifyPin 4711 goes
        // straight to doMsisdnChange, while verifyPin 0 starts a new verification.
        if(this.verifyPin == 0) {
            this.verifyPin = -1;
        }
        if(msisdn.equals(this.verifyMsisdn) && this.verifyPin != -1) {
            // number verification already done
            doMsisdnChange();
        } else {
            this.verifyMsisdn = msisdn;
            this.verifyPin = -1;

            final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.progress_wait_text), true);
            // The probe's code sets the verify mode: 107 sends secure=false, and any other code,
            // including a network failure, sends secure=true. The answer returns through
            // onActivityResult with request code 1.
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // try to login with empty password to check account exists
                    Response response = UserEndpoint.login(I18n.normalizeMsisdnApi(MsisdnChangeActivity.this.verifyMsisdn), null);
                    return response.getErrorCode();
                }

                @Override
                protected void onPostExecute(Integer errorCode) {
                    dialog.dismiss();
                    final Intent intent = new Intent(MsisdnChangeActivity.this, MsisdnVerifyActivity.class);
                    intent.putExtra("msisdn", MsisdnChangeActivity.this.verifyMsisdn);
                    // account does not exist - number not in use
                    intent.putExtra("secure", errorCode != 107);
                    startActivityForResult(intent, 1);
                }
            }.execute();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is -1, so it cannot collide with a positive pin. RESULT_CANCELED (0) and
        // negative codes other than -4 do nothing and leave the screen open.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                // no pin needed
                doMsisdnChange(0, data);
            }
            else if(resultCode > 0) { // entered pin is always larger than 0
                // entered pin
                doMsisdnChange(resultCode, data);
            }
            else if(resultCode == -4) {
                // notify user
                showRegistrationNotPossible();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view.equals(this.buttonOk)) {
            String ourMsisdn = getMsisdn();
            boolean isInvalid = false;
            // For dial prefix 1 the number must have 12 characters, the characters at index 2 and
            // 5 must not be 0 or 1, and indices 5 to 7 must not read "555". For example,
            // "+12125550123" has length 12 and passes both digit checks, but substring(5, 8) is
            // "555", so it is flagged invalid.
            if(this.countryChooser.getDialPrefix() != null && Integer.valueOf(this.countryChooser.getDialPrefix()) == 1) {
                if(ourMsisdn.length() != 12 ||
                        ourMsisdn.substring(2, 3).equals("0") ||
                        ourMsisdn.substring(2, 3).equals("1") ||
                        ourMsisdn.substring(5, 6).equals("0") ||
                        ourMsisdn.substring(5, 6).equals("1") ||
                        ourMsisdn.substring(5, 8).equals("555")) {
                    isInvalid = true;
                }
            }
            if(I18n.isMsisdnAllowed(ourMsisdn) && !isInvalid) {
                doMsisdnVerify(ourMsisdn);
            } else {
                AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, R.string.alert_msisdn_change_title, R.string.alert_msisdn_format_wrong_text, true, false);
                builder.setPositiveButton(getResources().getString(R.string.button_cancel_text), null);
                builder.show();
            }
        }
    }

    @Override
    public void onCountrySelect(String countryCode, int maskCount) {
        this.countryChooser.setCountryCode(countryCode);
        updateInputMaskView(maskCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.msisdn_change_activity);
        initToolbar(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AccountPreferences accountPreferences = App.getAccountPreferences();

        this.countryChooser = findViewById(R.id.countryChooser);
        this.countryChooser.setOnCountrySelectListener(this);
        this.msisdnView = findViewById(R.id.msisdn);
        String currentMsisdn = accountPreferences.getMsisdn();
        String msisdn = currentMsisdn;

        // fallback: own phone number
        if(TextUtils.isEmpty(msisdn)) {
            msisdn = TelephonyUtil.getLineNumber(this);
        }

        // fallback: own msisdn from the account preferences
        if(TextUtils.isEmpty(msisdn)) {
            msisdn = accountPreferences.getMyMsisdn();
        }

        // With no number at all, the country comes from telephony; otherwise it comes from the
        // number. "US" is the final default.
        String countryCode;
        if(TextUtils.isEmpty(msisdn)) {
            countryCode = TelephonyUtil.getCountryCode(this);
        }
        else {
            countryCode = ConfigCountries.getInstance().getCountryCodeByMsisdn(msisdn);
        }
        if(countryCode == null) {
            countryCode = "US";
        }

        this.countryChooser.setCountryCode(countryCode);
        String countryDialPrefix = this.countryChooser.getDialPrefix();
        if(countryDialPrefix != null) {
            // The dial prefix, parsed as an integer, is passed as the mask count, so only prefix 1
            // gets the grouped mask. The prefill drops the prefix plus one leading character; for
            // example, prefix "43" and a 12-character number keep substring(3), the last 9
            // characters.
            int maskCount = Integer.valueOf(countryDialPrefix);
            updateInputMaskView(maskCount);

            if(!TextUtils.isEmpty(msisdn) && msisdn.length() > countryDialPrefix.length()) {
            	this.msisdnView.setText(msisdn.substring(countryDialPrefix.length() + 1));
            }
        }
        this.buttonOk = findViewById(R.id.ok);
        this.buttonOk.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Stores the pin and sends it with the number in API form. Result 0 saves the current password
     * under the new number and closes the screen. Result 101 returns to the conversation list, and
     * 103 switches to doTakeOverAccount with the same number and pin. Any other code shows its
     * alert.
     */
    private void doMsisdnChange(final int verifyPin, final Intent data) {
        this.verifyPin = verifyPin;

        if(data != null && data.hasExtra("msisdn")) {
            // use the number returned by the verification
            String dataMsisdn = data.getStringExtra("msisdn");
            if(dataMsisdn != null) {
                this.verifyMsisdn = dataMsisdn;
            }
        }

        final ProgressDialog progressDialog = ProgressDialog.show(MsisdnChangeActivity.this, null, getString(R.string.progress_wait_text), true);
        new UserVerifyMsisdnTask(I18n.normalizeMsisdnApi(this.verifyMsisdn)) {
            @Override
            protected void onPostExecute(UserVerifyMsisdnResponse response) {
                progressDialog.dismiss();
                if(response.getErrorCode() == 0) {
                    AccountPreferences accountPreferences = App.getAccountPreferences();
                    accountPreferences.setMsisdnPassword(MsisdnChangeActivity.this.verifyMsisdn, accountPreferences.getPassword());

                    // notify user
                    Toast.makeText(MsisdnChangeActivity.this, R.string.info_msisdn_changed_text, Toast.LENGTH_SHORT).show();

                    MsisdnChangeActivity.this.finish();
                }
                else if(response.getErrorCode() == 101) {
                    Intent newMainActivity = App.getIntentConversationList(MsisdnChangeActivity.this);
                    newMainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MsisdnChangeActivity.this.startActivity(newMainActivity);
                    MsisdnChangeActivity.this.finish();
                }
                else if(response.getErrorCode() == 103) {
                    doTakeOverAccount(I18n.normalizeMsisdnApi(MsisdnChangeActivity.this.verifyMsisdn), MsisdnChangeActivity.this.verifyPin);
                }
                else {
                    AlertUtil.showDialog(MsisdnChangeActivity.this, response.getErrorCode(), R.string.alert_msisdn_change_title, false);
                }
            }
        }.execute(this.verifyPin);
    }
}
