/*
 * Reads and writes the user's server-side settings. getSettings sends an empty get request, while
 * setSettings forwards a request the caller has already filled; both return the response that
 * Api.request decodes.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.user.UserGetSettingRequest;
import com.zenmevia.api.domain.user.UserGetSettingResponse;
import com.zenmevia.api.domain.user.UserSetSettingRequest;
import com.zenmevia.api.domain.user.UserSetSettingResponse;

public class UserSettingEndpoint {

    public static UserGetSettingResponse getSettings() {
        UserGetSettingRequest request = new UserGetSettingRequest();

        return Api.request("/user/setting/get", request, UserGetSettingResponse.class);
    }

    public static UserSetSettingResponse setSettings(UserSetSettingRequest request) {
        return Api.request("/user/setting/set", request, UserSetSettingResponse.class);
    }

}
