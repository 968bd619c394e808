/*
 * Lets the user change the phone number tied to the account: it checks the entered number's
 * format, gets it verified, then submits the change to the server. Verification runs in
 * MsisdnVerifyActivity, whose result code carries the PIN when it is positive; the PIN and the
 * verified number are kept in fields so a repeat submission of the same number can skip verifying
 * again. A background UserVerifyMsisdnTask then sends the number and PIN, and on success the new
 * number is saved with the existing password. Verification is skipped when a resource flag allows
 * it, the device has no su binary and its own line number matches the entry.
 */
package com.zenmevia.android.lib.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.registration.RegistrationNotPossibleActivity;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserVerifyMsisdnTask;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedActivity;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SystemUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil;
import com.zenmevia.api.domain.user.UserVerifyMsisdnResponse;

public class MsisdnChangeActivity extends ThemedActivity implements View.OnClickListener
{
    public static final String INTENT_EXTRA_MSISDN = "msisdn";
    
    private static final int REQUEST_CODE_MSISDN_VERIFY = 1;
    
    private EditText editTextMsisdn;
    private Button buttonOk;
    
    /**
     * Last number sent for verification and its PIN; -1 means no usable PIN, and 0 is used when
     * verification was skipped.
     */
    private String verifyMsisdn;
    private int verifyPin;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (IcsUtil.useActionBar())
        {
            IcsUtil.getInstance(this).actionBarDisplayHomeAsUp(this);
        }
        else
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.msisdn_change_activity);
        
        AccountPreferences accountPreferences = App.getAccountPreferences();
        
        editTextMsisdn = (EditText) findViewById(R.id.msisdn);
        // Prefills the field with the number already stored for the account, if any.
        if (accountPreferences.getMsisdn() != null)
        {
            editTextMsisdn.setText(accountPreferences.getMsisdn());
        }
        
        buttonOk = (Button) findViewById(R.id.ok);
        buttonOk.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        if (v.equals(buttonOk))
        {
            // The entry is normalized before validation, so the format check and everything after
            // it see the same form.
            String msisdn = I18n.normalizeMsisdn(editTextMsisdn.getText().toString());
            if (!I18n.isMsisdnLoginValid(msisdn))
            {
                AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, theme, R.string.alert_msisdn_change_title,
                        R.string.alert_msisdn_format_wrong_text, true);
                builder.setPositiveButton(getResources().getString(R.string.button_cancel_text), null);
                builder.show();
            }
            else
            {
                doMsisdnVerify(msisdn);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home or up button returns to AccountActivity; FLAG_ACTIVITY_CLEAR_TOP removes the
        // screens above it rather than adding a new copy on top.
        if (item.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent(this, AccountActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void applyTheme(MysmsTheme theme)
    {
        theme.applyStyle(findViewById(R.id.divider1), R.attr.contentDividerStyle, R.styleable.contentDivider);
        
        theme.applyStyle(buttonOk, android.R.attr.buttonStyle, R.styleable.button);
        theme.applyStyle(editTextMsisdn, R.attr.messageEditorStyle, R.styleable.messageEditor);
        
        theme.applyStyle(findViewById(R.id.info_text), R.attr.infoTextStyle, R.styleable.infoText);
        
        if (IcsUtil.useActionBar())
        {
            MysmsTheme.setHeaderIcon(getActionBar(), theme, R.attr.headerIcon, R.drawable.logo);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == REQUEST_CODE_MSISDN_VERIFY)
        {
            // A positive result code is the verification PIN, for example 4821, and is passed on
            // with the data that may carry the verified number.
            if (resultCode > 0)
            {
                doMsisdnChange(resultCode, data);
            }
            else if (resultCode == MsisdnVerifyActivity.RESULT_NOT_SUPPORTED)
            {
                showRegistrationNotPossible();
            }
            else
            {
                // Any other result, including a cancel (0), closes this screen.
                finish();
            }
        }
    }
    
    protected void doMsisdnVerify(String msisdn)
    {
        // check if current device number is same as given number
        if (getResources().getBoolean(R.bool.allow_skip_validation) && !SystemUtil.hasSuBinary())
        {
            String deviceMsisdn = TelephonyUtil.getLineNumber(this);
            // The line number is given a leading plus so it normalizes in the same international
            // form as the entered number.
            if (deviceMsisdn != null && !deviceMsisdn.startsWith("+"))
            {
                deviceMsisdn = "+" + deviceMsisdn;
            }
            if (deviceMsisdn != null && I18n.normalizeMsisdnApi(deviceMsisdn) == I18n.normalizeMsisdnApi(msisdn))
            {
                // skip verification
                verifyMsisdn = msisdn;
                verifyPin = 0;
                doMsisdnChange();
                return;
            }
        }
        
        // A PIN of 0 from a skipped verification is not reused, so a later submission that does
        // not match the device number goes through full verification.
        if (verifyPin == 0)
        {
            verifyPin = -1;
        }
        
        // Re-submitting the number that was already verified reuses the stored PIN instead of
        // verifying again.
        if (msisdn.equals(verifyMsisdn) && verifyPin != -1)
        {
            doMsisdnChange();
        }
        else
        {
            verifyMsisdn = msisdn;
            // The PIN is reset before launching so a cancelled verification leaves no stale PIN
            // for the new number.
            verifyPin = -1;
            Intent intent = new Intent(this, MsisdnVerifyActivity.class);
            intent.putExtra(MsisdnVerifyActivity.INTENT_EXTRA_MSISDN, msisdn);
            startActivityForResult(intent, REQUEST_CODE_MSISDN_VERIFY);
        }
    }
    
    private void doMsisdnChange()
    {
        doMsisdnChange(verifyPin, null);
    }
    
    private void doMsisdnChange(int pin, Intent data)
    {
        verifyPin = pin;
        // When the verifier returns a number, it replaces the one sent, so the number actually
        // verified is what gets submitted.
        if (data != null && data.hasExtra(MsisdnVerifyActivity.RESULT_EXTRA_MSISDN))
        {
            verifyMsisdn = data.getStringExtra(MsisdnVerifyActivity.RESULT_EXTRA_MSISDN);
        }
        
        // The indeterminate progress dialog stays up until the task finishes and onPostExecute
        // dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_wait_text), true);
        // The task is given the number in API form and run with the PIN as its parameter.
        new UserVerifyMsisdnTask(I18n.normalizeMsisdnApi(verifyMsisdn))
        {
            @Override
            protected void onPostExecute(UserVerifyMsisdnResponse response)
            {
                progressDialog.dismiss();
                
                // Error code 0 is success: the new number is stored with the current password and
                // the user returns to the account screen.
                if (response.getErrorCode() == 0)
                {
                    AccountPreferences accountPreferences = App.getAccountPreferences();
                    accountPreferences.setMsisdnPassword(verifyMsisdn, accountPreferences.getPassword());
                    
                    Toast.makeText(MsisdnChangeActivity.this, R.string.info_msisdn_changed_text, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MsisdnChangeActivity.this, AccountActivity.class));
                    finish();
                }
                else if (response.getErrorCode() == 101)
                {
                    // For error code 101 the user is sent back to the conversation list, clearing
                    // the screens above it and reusing an existing one at the top.
                    Intent i = new Intent(MsisdnChangeActivity.this, ConversationListActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                }
                else
                {
                    // Any other error code is shown in a themed dialog and the screen stays open
                    // for another try.
                    AlertUtil.showDialog(MsisdnChangeActivity.this, response.getErrorCode(), R.string.alert_msisdn_change_title, theme);
                }
            }
        }.execute(verifyPin);
    }
    
    private void showRegistrationNotPossible()
    {
        startActivity(new Intent(this, RegistrationNotPossibleActivity.class));
    }
}
