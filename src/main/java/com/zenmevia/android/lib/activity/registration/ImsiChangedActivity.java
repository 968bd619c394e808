/*
 * Handles a change of the device's SIM serial number against the one stored with the account. The
 * static checkImsi compares the current serial with the stored one on a background thread and,
 * when the check fails, opens this activity on the UI thread and finishes the caller. In the
 * activity, skip and changeNumber log in again through performLogin, which reports back through
 * LoginCallback. After a successful login, skip stores the new serial, while changeNumber starts
 * MsisdnChangeActivity and onActivityResult stores the serial and returns to the conversation
 * list.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserLoginTask;
import com.zenmevia.android.lib.net.api.auth.MysmsAuthHandler;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.SystemUtil;
import com.zenmevia.android.theme.activity.ToolbarActivity;
import com.zenmevia.android.theme.util.EasyTracker;

public class ImsiChangedActivity extends ToolbarActivity
{
    /**
     * Null when the starting intent had no "msisdn" extra, as with checkImsi; back and skip then
     * also leave the prompt by going to activation or the conversation list.
     */
    String msisdn = null;
    private String password = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.imsi_changed_activity);
        initToolbar(false);
        getToolbar().setLogo(R.drawable.logo);
        
        // Either extra may be absent; the login paths then fall back to the number and password
        // kept in AccountPreferences.
        this.msisdn = getIntent().getStringExtra("msisdn");
        this.password = getIntent().getStringExtra("password");
        
        TextView text = (TextView) findViewById(R.id.text);
        try
        {
            // The string resource is converted to HTML so its markup survives String.format, which
            // fills in the normalized account number; any exception leaves the text as the layout
            // defines it.
            String htmlText = String.format(Html.toHtml(new SpannedString(getText(R.string.imsi_changed_text))),
                    I18n.normalizeMsisdn(App.getAccountPreferences().getMsisdn()));
            text.setText(Html.fromHtml(htmlText));
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        EasyTracker.getInstance().sendView(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is only used by changeNumber for MsisdnChangeActivity; resultCode is not
        // checked, so any return from that screen stores the current SIM serial.
        if (requestCode == 1)
        {
            saveNewImsi();
            
            Intent intent = App.getIntentConversationList(this);
            // CLEAR_TOP with SINGLE_TOP brings an existing conversation list to the front and
            // removes the activities above it instead of stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            
            setResult(RESULT_OK);
            finish();
        }
    }
    
    public void back(View view)
    {
        // On the checkImsi path (no msisdn extra), going back drops the account and sends the user
        // to activation; otherwise the activity just closes.
        if (this.msisdn == null)
        {
            App.getAccountManager().invalidateAccount();
            
            Intent intent = new Intent(this, ActivationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        
        finish();
    }
    
    public void skip(View view)
    {
        // For other auth handlers the current SIM is accepted without a login.
        if (!(App.getApiAuthHandler() instanceof MysmsAuthHandler))
        {
            saveNewImsi();
            
            setResult(RESULT_OK);
            finish();
            return;
        }
        
        // With MysmsAuthHandler the new SIM is accepted only after a successful login; values from
        // the intent take precedence over stored ones.
        AccountPreferences accountPreferences = App.getAccountPreferences();
        performLogin((this.msisdn == null ? accountPreferences.getMsisdn() : this.msisdn),
                (this.password == null ? accountPreferences.getPassword() : this.password), new LoginCallback()
        {
            @Override
            public void onLoginResult(boolean success)
            {
                // When started without an msisdn the conversation list opens whether or not login
                // succeeded; on failure this activity stays open behind it and performLogin has
                // already shown the error.
                if (ImsiChangedActivity.this.msisdn == null)
                {
                    Intent intent = App.getIntentConversationList(ImsiChangedActivity.this);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                
                if (success)
                {                    
                    saveNewImsi();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
    
    /**
     * The login must succeed before the number change screen is opened.
     */
    public void changeNumber(View view)
    {
        AccountPreferences accountPreferences = App.getAccountPreferences();
        performLogin((this.msisdn == null ? accountPreferences.getMsisdn() : this.msisdn),
                (this.password == null ? accountPreferences.getPassword() : this.password), new LoginCallback()
        {
            @Override
            public void onLoginResult(boolean success)
            {
                if (success)
                {
                    Intent intent = new Intent(ImsiChangedActivity.this, MsisdnChangeActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Shows an indeterminate progress dialog, invalidates the current auth token so the login
     * obtains a fresh one, then runs UserLoginTask with the number in API form.
     */
    private void performLogin(String msisdn, String password, final LoginCallback callback)
    {
        final ProgressDialog dialog = ProgressDialog.show(ImsiChangedActivity.this, null, getString(R.string.progress_login_text), true);
        App.getApiAuthHandler().invalidateAuthToken();

        new UserLoginTask(I18n.normalizeMsisdnApi(msisdn), password)
        {
            @Override
            protected void onPostExecute(Integer result)
            {
                dialog.dismiss();

                // Zero means success; any other result is an error code that AlertUtil turns into
                // a message.
                if (result != 0)
                {
                    AlertUtil.showDialog(ImsiChangedActivity.this, result, R.string.alert_login_title);
                }
                
                // The progress dialog is dismissed before this, so it closes even when no callback
                // is given.
                if (callback != null)
                {
                    callback.onLoginResult(result == 0 ? true : false);
                }
            }
        }.execute();
    }
    
    /**
     * Stores the SIM serial number as the account's imsi, the value checkImsi later compares
     * against.
     */
    private void saveNewImsi()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telephonyManager.getSimSerialNumber();
        AccountPreferences accountPreferences = App.getAccountPreferences();
        accountPreferences.setImsi(imsi);
    }

    interface LoginCallback
    {
        public void onLoginResult(boolean success);
    }

    /**
     * Does nothing when no msisdn is stored; preference and telephony reads run on a new thread
     * and only starting the activity is posted to the UI thread.
     */
    public static void checkImsi(final Activity activity)
    {
        if (App.getAccountPreferences().getMsisdn() != null)
        {
            new Thread()
            {
                public void run()
                {
                    AccountPreferences accountPreferences = App.getAccountPreferences();
                    // An invalid login key shows the prompt without comparing the SIM at all.
                    if (accountPreferences.isLoginKeyInvalid())
                    {
                        showImsiActivity(activity);
                    }
                    else
                    {
                        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        String imsi = telephonyManager.getSimSerialNumber();
                        // With no readable SIM serial nothing is stored or shown.
                        if (imsi != null)
                        {
                            String lastImsi = accountPreferences.getImsi();
                            // First check: the serial is recorded without prompting.
                            if (lastImsi == null)
                            {
                                accountPreferences.setImsi(imsi);
                            }
                            else if (!lastImsi.equals(imsi))
                            {
                                String phoneNumber = telephonyManager.getLine1Number();
                                // Adds a leading plus before normalization, for example
                                // "4366012345" becomes "+4366012345".
                                if (phoneNumber != null && !phoneNumber.startsWith("+"))
                                {
                                    phoneNumber = "+" + phoneNumber;
                                }

                                // accept the new SIM silently only if the line number still matches the account
                                if (SystemUtil.hasSuBinary() || phoneNumber == null || accountPreferences.getMsisdn() == null
                                        || I18n.normalizeMsisdnApi(phoneNumber) != I18n.normalizeMsisdnApi(accountPreferences.getMsisdn()))
                                {
                                    // Reached on a root binary, an unknown line number, or a
                                    // number mismatch.
                                    showImsiActivity(activity);
                                }
                                else
                                {
                                    // Matching line number: the new serial replaces the old one
                                    // silently.
                                    accountPreferences.setImsi(imsi);
                                }
                            }
                        }
                    }

                }

                private void showImsiActivity(final Activity activity)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // The intent carries no extras, so msisdn and password are null in the
                            // started activity.
                            Intent intent = new Intent(activity, ImsiChangedActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                            // Finishing the caller keeps it from remaining open beneath the
                            // prompt.
                            activity.finish();
                        }
                    });
                }
            }.start();
        }
    }
}
