/*
 * Picks and launches a way to verify a phone number based on the country's registration mode, a
 * bit set where 1 is SMS to the phone, 2 is a call and 4 is SMS from the phone. The country comes
 * from the number's prefix, or the app's country code when no number is given. The child's result
 * is passed straight back to the caller, unless the child asks for the fallback, which restarts
 * the choice with SMS to the phone excluded.
 */
package com.zenmevia.android.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedActivity;
import com.zenmevia.api.domain.config.ConfigCountry;

import org.apache.log4j.Logger;

public class MsisdnVerifyActivity extends ThemedActivity
{
    public static final String INTENT_EXTRA_MSISDN = "msisdn";
    public static final String INTENT_EXTRA_RECIPIENT_ADDRESS = "recipientAddress";
    public static final String INTENT_EXTRA_FALLBACK_MODE = "fallbackMode";
    
    public static final String RESULT_EXTRA_MSISDN = "msisdn";
    public static final int RESULT_TRY_FALLBACK = -2;
    public static final int RESULT_NOT_SUPPORTED = -1;
    
    private static Logger logger = Logger.getLogger(MsisdnVerifyActivity.class);
    
    private ConfigCountry country;
    private String msisdn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        msisdn = getIntent().getStringExtra(INTENT_EXTRA_MSISDN);
        
        // The country is looked up once here and reused by every later decision, including the
        // fallback.
        String countryCode = (msisdn == null) ? App.getCountryCode() : ConfigCountries.getInstance().getCountryCodeByMsisdn(msisdn);
        
        country = ConfigCountries.getInstance().getCountry(countryCode);
        
        // Verification starts only on first creation, so recreating the activity, for example
        // after rotation, does not launch a second child.
        if (savedInstanceState == null)
        {
            startVerify(false);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The request code is not checked, since every child is handled the same way.
        if (resultCode == RESULT_TRY_FALLBACK)
        {
            startVerify(true);
        }
        else
        {
            setResult(resultCode, data);
            finish();
        }
    }
    
    private void startVerify(boolean fallback)
    {
        // A missing country or a mode of 0 means no verification method is available, and the
        // caller gets RESULT_NOT_SUPPORTED.
        if (country != null && country.getRegistrationMode() != 0)
        {
            if (!fallback && isRegistrationModeSmsMtSupported())
            {
                // The SMS-to-phone screen is told which method would follow: call first, else SMS
                // from the phone, else 0 for none. For mode 5 (1 and 4) it gets 4.
                int fallbackMode = 0;
                if (isRegistrationModeCallSupported())
                {
                    fallbackMode = 2;
                }
                else if (isRegistrationModeSmsMoSupported())
                {
                    fallbackMode = 4;
                }
                
                Intent intent = new Intent(this, MsisdnVerifySmsMtActivity.class);
                intent.putExtra(INTENT_EXTRA_MSISDN, msisdn);
                intent.putExtra(INTENT_EXTRA_FALLBACK_MODE, fallbackMode);
                // Each request code equals the bit of the mode it starts.
                startActivityForResult(intent, 1);
            }
            else if (isRegistrationModeCallSupported())
            {
                Intent intent = new Intent(this, MsisdnVerifyCallActivity.class);
                intent.putExtra(INTENT_EXTRA_MSISDN, msisdn);
                startActivityForResult(intent, 2);
            }
            else if (isRegistrationModeSmsMoSupported())
            {
                Intent intent = new Intent(this, MsisdnVerifySmsMoActivity.class);
                intent.putExtra(INTENT_EXTRA_MSISDN, msisdn);
                // The SMS-from-phone screen also needs the number to send the verification SMS to.
                intent.putExtra(INTENT_EXTRA_RECIPIENT_ADDRESS, getSmsVerificationNumber());
                startActivityForResult(intent, 4);
            }
        }
        else
        {
            setResult(RESULT_NOT_SUPPORTED);
            finish();
        }
    }
    
    @Override
    public void applyTheme(MysmsTheme theme)
    {
        // currently no action is needed. all operations are done on child activities
    }
    
    /**
     * CDMA phones use the country's CDMA address when one is set; an unset or empty value falls
     * back to the general address, and null is returned when neither exists.
     */
    public String getSmsVerificationNumber()
    {
        TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean cdma = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
        
        String nr = "";
        if (cdma)
        {
            nr = country.getSmsRecipientAddressCdma();
        }
        if (nr == null || "".equals(nr))
        {
            nr = country.getSmsRecipientAddress();
        }
        
        return (nr != null ? I18n.normalizeMsisdn(nr) : null);
    }
    
    private boolean isRegistrationModeSmsMtSupported()
    {
        // Each check tests one bit of the mode, for example mode 6 (2 and 4) supports call and SMS
        // from the phone but not SMS to the phone.
        return country != null && (country.getRegistrationMode() & 1) > 0;
    }
    
    private boolean isRegistrationModeCallSupported()
    {
        return country != null && (country.getRegistrationMode() & 2) > 0;
    }
    
    private boolean isRegistrationModeSmsMoSupported()
    {
        return country != null && (country.getRegistrationMode() & 4) > 0;
    }
}
