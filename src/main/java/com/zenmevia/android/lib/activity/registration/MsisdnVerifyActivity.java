/*
 * Picks how a phone number is verified from the country's registration-mode bits, runs that screen
 * and relays its result. onCreate reads the number and the secure flag, looks up the country and
 * starts the preferred method. A child result of -2 reruns the choice with the SMS-first branches
 * skipped, and any other result is passed to the caller before this screen closes. A missing
 * country or a mode of 0 gives result -4.
 */
package com.zenmevia.android.lib.activity.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.api.domain.config.ConfigCountry;

public class MsisdnVerifyActivity extends Activity {

    private String msisdn;

    private boolean secure;

    private ConfigCountry country;

    private boolean isRegistrationModeCallSupported() {
        // Bit 2 marks call verification, bit 4 an SMS sent by the user and bit 1 an SMS received;
        // for example, mode 3 supports a received SMS and a call but not a sent SMS.
        return this.country != null && (this.country.getRegistrationMode() & 2) > 0;
    }

    private boolean isRegistrationModeSmsMoSupported() {
        return this.country != null && (this.country.getRegistrationMode() & 4) > 0;
    }

    private boolean isRegistrationModeSmsMtSupported() {
        return this.country != null && (this.country.getRegistrationMode() & 1) > 0;
    }

    private void startVerify(boolean selectSupportedMode) {
        // Set to 2 when call is supported, else 4 when a user-sent SMS is, else 0; it is passed to
        // both SMS screens.
        int fallbackMode = 0;
        if(isRegistrationModeCallSupported()) {
            fallbackMode = 2;
        }
        else if(isRegistrationModeSmsMoSupported()) {
            fallbackMode = 4;
        }

        if(this.country == null || this.country.getRegistrationMode() == 0) {
            setResult(-4);
            finish();
        }
        // self verification via sms for numbers not in use, outside US/CA
        else if(!selectSupportedMode && !this.secure && !this.country.getCode().matches("US|CA")) {
            final Intent intent = new Intent(this, MsisdnVerifySmsSelfActivity.class);
            intent.putExtra("msisdn", this.msisdn);
            intent.putExtra("fallbackMode", fallbackMode);
            startActivityForResult(intent, 0);
        }
        // prefer sms unless the user selected alternative verification
        else if(!selectSupportedMode && isRegistrationModeSmsMtSupported()) {
            final Intent intent = new Intent(this, MsisdnVerifySmsMtActivity.class);
            intent.putExtra("msisdn", this.msisdn);
            intent.putExtra("fallbackMode", fallbackMode);
            startActivityForResult(intent, 1);
        }
        else if(isRegistrationModeCallSupported()) {
            final Intent intent = new Intent(this, MsisdnVerifyCallActivity.class);
            intent.putExtra("msisdn", this.msisdn);
            startActivityForResult(intent, 2);
        }
        // sms sent by the user is the last option
        else if(isRegistrationModeSmsMoSupported()) {
            final Intent intent = new Intent(this, MsisdnVerifySmsMoActivity.class);
            intent.putExtra("msisdn", this.msisdn);
            intent.putExtra("recipientAddress", getSmsVerificationNumber());
            startActivityForResult(intent, 4);
        }
    }

    /**
     * On a CDMA phone the CDMA recipient is tried first. A null or empty value falls back to the
     * standard address, and the result is normalized; it is null when neither address exists.
     */
    public String getSmsVerificationNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCdma = telephonyManager.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_CDMA;
        String cdmaNumber = isCdma ? this.country.getSmsRecipientAddressCdma() : "";
        if(cdmaNumber == null || "".equals(cdmaNumber)) {
            cdmaNumber = this.country.getSmsRecipientAddress();
        }
        if(cdmaNumber != null) {
            return I18n.normalizeMsisdn(cdmaNumber);
        }
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -2 from a child asks for another method, so startVerify(true) restarts the choice and
        // this screen stays open.
        if(resultCode == -2) {
            startVerify(true);
        }
        else {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        this.msisdn = intent.getStringExtra("msisdn");
        // secure defaults to true when the extra is absent; with no number, the app's country code
        // is used.
        this.secure = intent.getBooleanExtra("secure", true);

        String countryCode;
        if(this.msisdn == null) {
            countryCode = App.getCountryCode();
        }
        else {
            countryCode = ConfigCountries.getInstance().getCountryCodeByMsisdn(this.msisdn, false);
        }
        this.country = ConfigCountries.getInstance().getCountry(countryCode);

        // A screen recreated from saved state still has its verify screen open above it.
        if(savedInstanceState == null) {
            startVerify(false);
        }
    }
}
