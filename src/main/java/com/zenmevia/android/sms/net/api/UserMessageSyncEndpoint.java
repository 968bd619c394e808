/*
 * Forwards a sync request that the caller has already built straight to Api.request with the sync
 * path, adding nothing of its own.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.userMessage.UserMessageSyncRequest;
import com.zenmevia.api.domain.userMessage.UserMessageSyncResponse;

public class UserMessageSyncEndpoint
{
    public static UserMessageSyncResponse request(UserMessageSyncRequest request)
    {        
        return Api.request("/user/message/sync", 
                request,
                UserMessageSyncResponse.class);
    }
}
