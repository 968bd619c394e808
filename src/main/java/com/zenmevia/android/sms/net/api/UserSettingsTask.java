/*
 * Keeps the user's signature setting in step with the server off the UI thread, either by fetching
 * it (GET) or by sending the local one (PUSH). A static lock makes every instance run one at a
 * time, and nothing is sent unless a password is stored. Preferences carry the state between runs:
 * the last push result decides whether a later GET turns into a push, and a successful GET stamps
 * the update time.
 */
package com.zenmevia.android.sms.net.api;

import android.os.AsyncTask;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.api.domain.user.UserGetSettingResponse;
import com.zenmevia.api.domain.user.UserSetSettingRequest;
import com.zenmevia.api.domain.user.UserSetSettingResponse;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UserSettingsTask extends AsyncTask<Void, Void, Integer>
{
    /**
     * Static, so it is shared by all instances and keeps a fetch and a push from overlapping.
     */
    private static final Lock lock = new ReentrantLock();
    
    private SyncAction action;
    private AccountPreferences preferences;
    
    public enum SyncAction { GET, PUSH }
    
    public UserSettingsTask(SyncAction action)
    {
        this.action = action;
        this.preferences = App.getAccountPreferences();
    }
    
    @Override
    protected Integer doInBackground(Void... params)
    {
        try 
        {
            lock.lock();
            
            int errorCode = -1;
            
            // Without a stored password no call is made and -1 is returned.
            if (preferences.getPassword() != null)
            {
                // A GET is replaced by a PUSH while the last push is recorded as failed; because
                // the field itself changes, onPostExecute then records this run as a push.
                if (action == SyncAction.GET)
                {
                    // also perform push requests, if earlier failed
                    if (!preferences.isLastPushSuccessful()) action = SyncAction.PUSH;
                }
                
                if ( action == SyncAction.GET )
                {
                    errorCode = getSettings();
                }
                else if ( action == SyncAction.PUSH )
                {
                    errorCode = pushSettings();
                }
            }
            
            return errorCode;
        }
        catch (Exception e)
        {
            App.error("Error syncing settings with server (" + action.name() + ")", e);
        }
        finally 
        {
            lock.unlock();
        }
        
        // Reached only after an exception has been logged; the finally block has already released
        // the lock.
        return -1;
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
        // A failed GET leaves the update time unchanged. Every push result is recorded, so after
        // a failed push the next GET is turned into a push again.
        if ( action == SyncAction.GET )
        {
            if ( result != null && result == 0 )
            {
                preferences.setLastUpdateTime(System.currentTimeMillis());
            }
        }
        else if ( action == SyncAction.PUSH )
        {
            preferences.setPushResult(result);
        }
    }
    
    private int getSettings()
    {
        int errorCode = -1;
        
        UserGetSettingResponse response = UserSettingEndpoint.getSettings();
        // Any exception here is caught in doInBackground, which logs it and returns -1.
        errorCode = response.getErrorCode();
        
        if (errorCode == 0)
        {
            // set signature without sync
            String signature = response.getSignature();
            preferences.setSignature(signature, false);               
        }
        
        return errorCode;
    }
    
    private int pushSettings()
    {
        int errorCode = -1;
        
        try 
        {
            UserSetSettingRequest request = new UserSetSettingRequest();
            request.setSignature(preferences.getSignature());
            // Both A2A flags are always sent as true, whatever is stored locally; only the
            // signature comes from preferences.
            request.setA2aSendEnabled(true);
            request.setA2aReceiveEnabled(true);

            UserSetSettingResponse response = UserSettingEndpoint.setSettings(request);
            
            errorCode = response.getErrorCode();
        } 
        catch (Exception e)
        {        
            App.error("Error retrieving settings from server", e);
        }
        
        return errorCode;
    }
}
