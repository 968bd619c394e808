/*
 * Sends a new, unfilled UserContactGetA2aMsisdnsRequest to the a2a msisdns path through
 * Api.request and returns the decoded response; callers pass nothing in.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.userContact.UserContactGetA2aMsisdnsRequest;
import com.zenmevia.api.domain.userContact.UserContactGetA2aMsisdnsResponse;

public class UserContactMsisdnsEndpoint {

    public static UserContactGetA2aMsisdnsResponse getA2aMsisdns() {
        return Api.request("/user/contact/msisdns/a2a/get",
                new UserContactGetA2aMsisdnsRequest(),
                UserContactGetA2aMsisdnsResponse.class);
    }
}
