/*
 * Forwards a caller-built message sync request to "/user/message/sync" through Api.request and
 * returns the decoded response; nothing is added to the request.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.userMessage.UserMessageSyncRequest;
import com.zenmevia.api.domain.userMessage.UserMessageSyncResponse;

public class UserMessageSyncEndpoint {
    
    public static UserMessageSyncResponse request(UserMessageSyncRequest request) {
        return Api.request("/user/message/sync", request, UserMessageSyncResponse.class);
    }
}
