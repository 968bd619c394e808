/*
 * Syncs the SMS routing of one phone number with a server in the background. GET fetches the
 * server value and stores it locally as a carrier plus an A2A-available flag. SET sends the
 * locally stored carrier to the server. Work happens only when cloud services are enabled and a
 * password is stored. The result is the server's error code, or -1 when nothing was sent or an
 * error occurred.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.util.RoutingUtil;
import com.zenmevia.api.domain.user.UserGetSmsRoutingResponse;
import com.zenmevia.api.domain.user.UserSetSmsRoutingRequest;
import com.zenmevia.api.domain.user.UserSetSmsRoutingResponse;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UserSmsRoutingTask extends AsyncTask<Void, Void, Integer> {
    
    /**
     * Static, so the lock is shared by every instance; syncs from different tasks run one at a
     * time.
     */
    private final static Lock lock = new ReentrantLock();
    
    public enum SyncAction { GET, SET }
    
    private SyncAction action;
    private long msisdn;
    
    private AccountPreferences preferences = null;
    
    public UserSmsRoutingTask(SyncAction action, long msisdn) {
        this.action = action;
        this.msisdn = msisdn;
        preferences = App.getAccountPreferences();
    }
    
    public UserSmsRoutingTask(SyncAction action, String msisdn) {
        // Converts the text number into the numeric API form before delegating.
        this(action, I18n.normalizeMsisdnApi(msisdn));
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            lock.lock();
            
            // Stays -1 when the preconditions fail or the action matches neither case.
            int result = -1;
            
            if(preferences.isCloudServicesEnabled() && preferences.getPassword() != null) {
                if(action == SyncAction.GET) {
                    result = getRouting();
                }
                else if(action == SyncAction.SET) {
                    result = setRouting();
                }
            }            
            return result;
        }
        catch(Exception e) {
            // Any exception is logged, the lock is still released in finally, and -1 is returned.
            App.error("Error syncing routing with server (" + action.name() + ") for msisdn " + msisdn, e);
        }
        finally {
            lock.unlock();
        }
        return -1;
    }
    
    private int getRouting() {
        UserGetSmsRoutingResponse response = UserSmsRoutingEndpoint.getRouting(msisdn);
        
        int errorCode = response.getErrorCode();
        boolean saved = response.getSaved();
        
        // Local state changes only on error code 0; other codes are returned untouched.
        if(errorCode == 0) {
            int carrier = -1;
            
            int smsRouting = response.getSmsRouting();
            
            // server routing values map inversely onto local carrier values
            if(saved) {
                // If saved is false, or the routing is neither 0 nor 1, carrier stays -1 and no
                // carrier is stored. For example, routing 2 stores nothing here.
                switch(smsRouting) {
                    case 0:
                        carrier = 1;
                        break;
                    case 1:
                        carrier = 0;
                        break;
                }
            }
            
            if(carrier != -1) {
                // Local storage is keyed by the normalizeMsisdn form, not by the numeric API form.
                RoutingUtil.saveCarrier(App.getContext(), I18n.normalizeMsisdn(msisdn), carrier, false);
            }
            
            // Runs on every successful response, even an unsaved one. It sets the flag to true
            // only for routing 2 and to false for any other value.
            RoutingUtil.setA2aAvailable(App.getContext(), I18n.normalizeMsisdn(msisdn), smsRouting == 2);
        }
        
        return errorCode;
    }
    
    private int setRouting() {
        try {
            int storedCarrier = RoutingUtil.getStoredCarrier(App.getContext(), I18n.normalizeMsisdn(msisdn));
            
            int smsRouting = -1;
            
            // The inverse of getRouting's mapping: carrier 0 becomes routing 1 and carrier 1
            // becomes routing 0. Any other stored value leaves -1, so no request is sent.
            switch(storedCarrier) {
                case 0:
                    smsRouting =  1;
                    break;
                case 1:
                    smsRouting =  0;
                    break;
            }
            
            if(smsRouting != -1) {
                UserSetSmsRoutingRequest request = new UserSetSmsRoutingRequest();
                request.setMsisdn(msisdn);
                request.setSmsRouting(smsRouting);
                
                UserSetSmsRoutingResponse response = UserSmsRoutingEndpoint.setRouting(request);
                return response.getErrorCode();
            }
        }
        catch(Exception e) {
            // Failures while reading storage or calling the endpoint make this method return -1.
            App.error("Error retrieving routing from server", e);
        }
        return -1;
    }
}
