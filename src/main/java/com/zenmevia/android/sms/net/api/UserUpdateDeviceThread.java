/*
 * Sends the stored device id and push registration id to the server on a background thread, and
 * skips the call when no positive device id is stored. On success it stops the socket connection
 * service and, if a registration id was sent, marks that id as pushed. Any exception is only
 * logged.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.socket.SocketConnectionService;
import com.zenmevia.api.domain.userDevice.UserDeviceUpdateResponse;

public class UserUpdateDeviceThread extends Thread
{
    private AccountPreferences preferences;
    
    public UserUpdateDeviceThread()
    {
        this.preferences = App.getAccountPreferences();
    }
    
    @Override
    public void run()
    {
        try
        {
            int deviceId = preferences.getDeviceId();
            if (deviceId > 0)
            {
                String c2dmId = preferences.getC2dmId();
                
                UserDeviceUpdateResponse response = UserDeviceEndpoint.updateDevice(deviceId, c2dmId);
                
                if (response.getErrorCode() == 0)
                {
                    SocketConnectionService.stop();
                    
                    // A null id is still sent, but only a non-null id is recorded as successfully
                    // pushed.
                    if (c2dmId != null)
                    {
                        preferences.setPushC2dmIdSuccessful(true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            App.error("Error updating device on server", e);
        }
    }
}
