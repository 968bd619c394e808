/*
 * Reads and writes the SMS routing for a phone number. getRouting sends the msisdn with
 * preferSaved set to true, while setRouting forwards a request the caller filled in; each returns
 * the response decoded by Api.request.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.user.UserGetSmsRoutingRequest;
import com.zenmevia.api.domain.user.UserGetSmsRoutingResponse;
import com.zenmevia.api.domain.user.UserSetSmsRoutingRequest;
import com.zenmevia.api.domain.user.UserSetSmsRoutingResponse;

public class UserSmsRoutingEndpoint {

    public static UserGetSmsRoutingResponse getRouting(long msisdn) {
        UserGetSmsRoutingRequest request = new UserGetSmsRoutingRequest();
        request.setMsisdn(msisdn);
        request.setPreferSaved(true);

        return Api.request("/user/smsrouting/get", request, UserGetSmsRoutingResponse.class);
    }

    public static UserSetSmsRoutingResponse setRouting(UserSetSmsRoutingRequest request) {
        return Api.request("/user/smsrouting/set", request, UserSetSmsRoutingResponse.class);
    }

}
