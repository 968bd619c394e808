/*
 * Shows a full-screen dialog only to users the pro-user service reports as not pro. show does not
 * display it at once: an AsyncTask gathers the device's Google account names plus the account
 * msisdn in the background and passes them to ProUserEndpoint.check. On the UI thread
 * onPostExecute displays the dialog through superShow only for an error-free, non-pro response.
 * The OK button hides it again.
 */
package com.zenmevia.android.lib.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.ProUserEndpoint;
import com.zenmevia.api.domain.proUser.ProUserCheckResponse;

public class ChangelogSpecialDialog extends Dialog implements View.OnClickListener
{
    private View ok;

    public ChangelogSpecialDialog(Context context)
    {
        super(context, R.style.Mysms_Overlay_Dark);
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.changelog_special_dialog);
        
        ok = findViewById(R.id.ok);
        ok.setOnClickListener(this);
    }
    
    /**
     * Overridden so that every caller goes through the pro-user check first.
     */
    public void show()
    {
        new AsyncTask<Void, Void, ProUserCheckResponse>()
        {
            @Override
            protected ProUserCheckResponse doInBackground(Void... params)
            {
                AccountManager accountManager = AccountManager.get(getContext());
                Account[] accounts = accountManager.getAccountsByType("com.google");
                
                // One slot more than the Google accounts, for the msisdn: two accounts give length
                // 3 with names at 0 and 1 and the msisdn at 2; null accounts give length 1.
                String[] accountNames = new String[(accounts != null ? accounts.length : 0) + 1];
                if (accounts != null)
                {
                    for (int i = 0; i < accounts.length; i++)
                    {
                        accountNames[i] = accounts[i].name;
                    }
                }
                accountNames[accountNames.length - 1] = App.getAccountPreferences().getMsisdn();
                
                return ProUserEndpoint.check(accountNames);
            }
            
            @Override
            protected void onPostExecute(ProUserCheckResponse response)
            {
                // A nonzero error code or a pro user leaves the dialog hidden.
                if (response.getErrorCode() == 0
                    && !response.getProUser())
                {
                    superShow();
                }
            }
        }.execute();
    }

    public void onClick(View view)
    {
        hide();
    }
    
    /**
     * Calls Dialog.show directly; calling the overridden show here would start another check
     * instead of displaying.
     */
    private void superShow()
    {
        super.show();
    }
}
