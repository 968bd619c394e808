/*
 * Forwards a caller-built call sync request to "/user/call/sync" through Api.request and returns
 * the decoded response unchanged.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.userCall.UserCallSyncRequest;
import com.zenmevia.api.domain.userCall.UserCallSyncResponse;

public class UserCallSyncEndpoint {

    public static UserCallSyncResponse request(UserCallSyncRequest request) {
        return Api.request("/user/call/sync", request, UserCallSyncResponse.class);
    }
}
