package com.zenmevia.android.lib.account;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.calls.CallSyncDb;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaUpload;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.net.socket.receiver.WakeReceiver;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.ContactSyncUtil;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.TelephonyUtil;

import org.apache.log4j.Logger;

/**
 * Holds the cached own contact and the country code worked out from the SIM or the stored
 * settings; the constructor fills the country code at once.
 */
public class AccountManager
{
    private static Logger logger = Logger.getLogger(AccountManager.class);
    private Context context;
    
    private Contact me;
    private String countryCode;

    public AccountManager(Context context)
    {
        this.context = context;
        initAccount();
    }

    /**
     * This resets the device id and stops the socket connection.
     */
    public static void invalidateDeviceId()
    {
        // -1 marks "no device"; the socket and wake alarm are stopped afterwards so neither keeps
        // running under the old id.
        App.getAccountPreferences().setDeviceId(-1);
        
        // close the socket connection
        SocketConnectionService.stop();

        // invalidate the socket wake alarm
        WakeReceiver.stopSyncAlarmManager();
    }

    public String getCountryCode()
    {
        return countryCode;
    }
    
    public Contact getMe()
    {
        // The contact is built once and cached; invalidateAccount does not reset it, so it keeps
        // the number from the first call.
        if(me == null)
        {
            String me = null;
            
            // try to find contact based on stored MSISDN first 
            String msisdn = App.getAccountPreferences().getMsisdn();
            // The validated number wins; the unverified own number is used only when none has been
            // validated.
            if(msisdn == null)
            {
                msisdn = App.getAccountPreferences().getMyMsisdn();
            }           
            
            if(msisdn != null)
            {
                me = msisdn;
                // The second argument false is passed as shown; if no matching contact exists a
                // blank Contact is created below.
                this.me = App.getContactManager().getContact(me, false);
            }
            
            // create contact for me        
            if(this.me == null)
            {
                this.me = new Contact();
            }            
            
            // set default name if not part of phone contacts
            if(this.me.getName() == null || this.me.getName().equals(this.me.getNumber()))
            {
                this.me.setName(context.getString(R.string.message_me_name));
            }
            
            // set avatar
            App.getContactManager().loadAvatar(this.me, null, true);
        }
        
        return me;
    }

    /**
     * This initializes the account information.
     * 
     */
    public void initAccount()
    {
        // invalidate cache
        countryCode = null;

        AccountPreferences accountPreferences = App.getAccountPreferences();
        // try to get msisdn and country code from the SIM card if not validated
        String msisdn = null;
        // A validated MSISDN in the preferences takes priority; the SIM line number and the SIM
        // country are only consulted while no number has been validated.
        if (accountPreferences.getMsisdn() == null)
        {
            msisdn = TelephonyUtil.getLineNumber(context);

            // numbers starting with 155552 and 11 digits long are treated as GB
            if (msisdn != null && msisdn.startsWith("155552") && msisdn.length() == 11)
            {
                countryCode = "GB";
            }
            else
            {
                countryCode = TelephonyUtil.getCountryCode(context);
            }
            // When the SIM reports no country, the stored country code is used, which may still be
            // null and then falls through to derivation.
            if (countryCode == null)
            {
                countryCode = accountPreferences.getCountryCode();
            }
        }
        else
        {
            msisdn = accountPreferences.getMsisdn();
            // always get local country code from settings
            countryCode = accountPreferences.getCountryCode();
        }

        // derive country code from number
        if ((countryCode == null || countryCode.length() == 0) && msisdn != null)
        {
            // Fallback only when no country code is known yet; the result is written back to the
            // preferences, so later calls of initAccount read it from settings.
            countryCode = ConfigCountries.getInstance().getCountryCodeByMsisdn(msisdn);
            accountPreferences.setCountryCode(countryCode);
        }
        
        if(logger.isDebugEnabled())
        {
            logger.debug("init account: "+msisdn+", "+countryCode);
        }
    }
    
    /**
     * This invalidates the account and its sync data
     * 
     */
    public void invalidateAccount()
    {    
        // invalidate auth token
        App.invalidateAuthToken();
        
        // stop the sync service
        SyncService.stop();
        // close the socket connection
        SocketConnectionService.stop();

        Context context = App.getContext();
        AccountPreferences accountPreferences = App.getAccountPreferences();
        accountPreferences.setMsisdnPassword(null, null);
        accountPreferences.setDeviceId(-1);
        accountPreferences.setMessageSyncEntriesCreated(false);
        accountPreferences.setInitialMessageSyncComplete(false);
        accountPreferences.setInitialContactSyncComplete(false);
        accountPreferences.setInitialCallSyncComplete(false);
        accountPreferences.setPushResult(null);
        accountPreferences.setLastMessageSyncTime(0L);
        accountPreferences.setLastContactSyncTime(0L);
        accountPreferences.setLastCallSyncTime(0L);
        accountPreferences.setInitialSyncsStatus(0);
        accountPreferences.setInitialSyncCompleteFlagSynced(false);
        accountPreferences.setGoogleAccountName(null);
        accountPreferences.setGoogleAccountConnected(false);
        // Resets the subscription to its empty values in one call.
        accountPreferences.setSubscription(0, 0L, -1, 0L);
        accountPreferences.setSubscriptionRunout(false);
        accountPreferences.setSubscriptionRunoutBlockedUntil(0L);
        accountPreferences.setSubscriptionUpgradePending(false);  
        accountPreferences.setMmsSendingEnabled(false);
        
        MessageSyncUtil.clearSyncTable(context);
        ContactSyncUtil.clearSyncTable(context);
        CallSyncDb.clearTable(context);
        
        // clear content of MMS storage
        MultimediaAttachmentPart.clear(context);
        MultimediaAttachment.clear(context);
        MultimediaUpload.clear(context);
        
        // Recomputes the country code now that the validated number has been cleared, so it comes
        // from the SIM again.
        initAccount();
    }

    /**
     * This sets the password.
     * 
     * @param password
     */
    public void setPassword(String password)
    {
        // Stores the password against the currently validated number; if that is null the pair is
        // saved with a null number.
        App.getAccountPreferences().setMsisdnPassword(App.getAccountPreferences().getMsisdn(), password);      
    }

    /**
     * This invalidates the device id and starts device creation.
     * 
     * @param context
     */
    public static void invalidateDeviceId(Context context)
    {
        invalidateDeviceId(context, false);
    }
    
    /**
     * This invalidates the device id and starts device creation.
     * 
     * @param context
     * @param force
     */
    public static void invalidateDeviceId(Context context, boolean force)
    {
        // Resets the id and stops the connection first, then starts creating a new device.
        invalidateDeviceId();
        CreateDeviceActivity.createDevice(context, force);
    }
}
