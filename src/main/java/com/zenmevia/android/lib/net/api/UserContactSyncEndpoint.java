/*
 * Passes a caller-built contact sync request straight to Api.request on "/user/contact/sync",
 * adding no fields, and returns the response.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.userContact.UserContactSyncRequest;
import com.zenmevia.api.domain.userContact.UserContactSyncResponse;

public class UserContactSyncEndpoint {

    public static UserContactSyncResponse request(UserContactSyncRequest request) {
        return Api.request("/user/contact/sync", request, UserContactSyncResponse.class);
    }
}
