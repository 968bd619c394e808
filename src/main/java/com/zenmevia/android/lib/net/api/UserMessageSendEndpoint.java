/*
 * Sends one message to a single recipient through Api.request, copying the recipient, text,
 * instant-only flag, device id and send date into the request; dateSendOn is passed through as
 * given.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.userMessage.UserMessageSendRequest;
import com.zenmevia.api.domain.userMessage.UserMessageSendResponse;

import java.util.Date;

public class UserMessageSendEndpoint {
    
    public static UserMessageSendResponse send(long recipient, String message, 
            boolean instantOnly, int deviceId, Date dateSendOn) {
        UserMessageSendRequest request = new UserMessageSendRequest();
        request.setRecipient(recipient);
        request.setInstantOnly(instantOnly);
        request.setDeviceId(deviceId);
        request.setMessage(message);
        request.setDateSendOn(dateSendOn);

        return Api.request("/user/message/send", request, UserMessageSendResponse.class);
    }

}
