/*
 * Builds a message-send request and passes it to Api.request, returning the typed response.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.userMessage.UserMessageSendRequest;
import com.zenmevia.api.domain.userMessage.UserMessageSendResponse;

public class UserMessageSendEndpoint
{
    /**
     * All four arguments are copied into the request as given, so the device id and the
     * instant-only flag reach the server without any local check.
     */
    public static UserMessageSendResponse send(final long recipient, final String message, final boolean instantOnly, final int deviceId)
    {
        UserMessageSendRequest request = new UserMessageSendRequest();
        request.setRecipient(recipient);
        request.setInstantOnly(instantOnly);
        request.setDeviceId(deviceId);
        request.setMessage(message);
        
        return Api.request("/user/message/send", 
                request,
                UserMessageSendResponse.class);
    }
}
