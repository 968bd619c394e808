/*
 * Synchronizes the SMS routing choice for one phone number with the server on its own thread. GET
 * fetches the server's choice and stores it locally; SET sends the locally stored one. A static
 * monitor lets only one such thread talk to the server at a time. Each run ends by passing an
 * error code to an optional callback: 0 on success, and -1 for local failures or when no password
 * is stored.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.contact.FriendsCache;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.util.RoutingUtil;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.api.domain.user.UserGetSmsRoutingResponse;
import com.zenmevia.api.domain.user.UserSetSmsRoutingRequest;
import com.zenmevia.api.domain.user.UserSetSmsRoutingResponse;

public class UserSmsRoutingThread extends Thread
{   
    /**
     * Static, so runs of all instances are serialized, not just runs of one instance.
     */
    private static Object lockObject = new Object();
    private SyncAction action;
    private long msisdn;
    private AccountPreferences preferences;
    private SmsRoutingCallback callback;
    
    public enum SyncAction { GET, SET }
    
    public interface SmsRoutingCallback
    {
        public void onFinished(int errorCode);
    }
    
    public UserSmsRoutingThread(SyncAction action, String msisdn)
    {
        this(action, msisdn, null);
    }
    
    public UserSmsRoutingThread(SyncAction action, String msisdn, SmsRoutingCallback callback)
    {
        this.action = action;
        // The number is normalized once here for the API; the local routing store and the friends
        // cache are keyed by a second normalization of this value.
        this.msisdn = I18n.normalizeMsisdnApi(msisdn);
        this.callback = callback;
        this.preferences = App.getAccountPreferences();
    }
    
    @Override
    public void run()
    {
        synchronized(lockObject)
        {
            try 
            {
                int errorCode = -1;
                
                if (preferences.getPassword() != null)
                { 
                    if ( action == SyncAction.GET )
                    {
                        errorCode = getRouting();
                    }
                    else if ( action == SyncAction.SET )
                    {
                        errorCode = setRouting();
                    }
                }
                
                // The callback runs on this worker thread, still inside the synchronized block, so
                // any UI work in it needs to move to the main thread.
                returnErrorCode(errorCode);
            }
            catch (Exception e)
            {
                App.error("Error syncing routing with server (" + action.name() + ") for msisdn " + msisdn, e);
                
                returnErrorCode(-1);
            }
        }
    }
    
    private void returnErrorCode(int errorCode)
    {
        if (callback != null)
        {
            callback.onFinished(errorCode);
        }
    }
    
    private int getRouting()
    {
        int errorCode = -1;
        
        UserGetSmsRoutingResponse response = UserSmsRoutingEndpoint.getRouting(msisdn);
        errorCode = response.getErrorCode();
        
        // Read before the error check; the carrier is stored locally only when the server reports
        // it as saved.
        boolean saved = response.getSaved();
        
        if (errorCode == 0)
        {         
            int smsCarrier = response.getSmsRouting();
            
            if (saved)
            {
                RoutingUtil.saveCarrier(App.getContext(), I18n.normalizeMsisdn(msisdn), smsCarrier, false);
            }
            
            // Updated on every successful call, even if nothing was saved; the friend flag is true
            // only when the code equals the FRIENDS connector's carrierId.
            FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(msisdn), smsCarrier == SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId);
        }
        
        return errorCode;
    }
    
    private int setRouting()
    {
        int errorCode = -1;
        
        try 
        {
            int smsCarrier = RoutingUtil.getStoredCarrier(App.getContext(), I18n.normalizeMsisdn(msisdn));
            // A value of -1 from the local store means no route is kept for this number, so no
            // request is sent and -1 is returned.
            if (smsCarrier != -1)
            {
                UserSetSmsRoutingRequest request = new UserSetSmsRoutingRequest();
                request.setMsisdn(msisdn);
                request.setSmsRouting(smsCarrier);
                
                UserSetSmsRoutingResponse response = UserSmsRoutingEndpoint.setRouting(request);            
                errorCode = response.getErrorCode();
            }
        } 
        catch (Exception e)
        {        
            App.error("Error retrieving routing from server", e);
        }
        
        return errorCode;
    }
}
