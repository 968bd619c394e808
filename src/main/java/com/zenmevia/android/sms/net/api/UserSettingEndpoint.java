/*
 * Reads and writes the user's settings on the server through Api.request.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.user.UserGetSettingRequest;
import com.zenmevia.api.domain.user.UserGetSettingResponse;
import com.zenmevia.api.domain.user.UserSetSettingRequest;
import com.zenmevia.api.domain.user.UserSetSettingResponse;

public class UserSettingEndpoint
{
    /**
     * The get request carries no fields; of the settings in the response, UserSettingsTask reads
     * only the signature.
     */
    public static UserGetSettingResponse getSettings()
    {
        UserGetSettingRequest request = new UserGetSettingRequest();
        
        return Api.request("/user/setting/get", 
                request,
                UserGetSettingResponse.class);
    }
    
    /**
     * Takes a request the caller has already filled, so the caller decides which settings change.
     */
    public static UserSetSettingResponse setSettings(UserSetSettingRequest request)
    {
        return Api.request("/user/setting/set", 
                request,
                UserSetSettingResponse.class);
    }
}
