/*
 * Wraps the two SMS send calls and passes each request to Api.request, returning the decoded
 * response. send builds a request for several recipients with an encoding, a flash flag and a
 * device id, while sendSponsored sends one message to a single recipient.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.sms.SmsSendRequest;
import com.zenmevia.api.domain.sms.SmsSendResponse;
import com.zenmevia.api.domain.sms.SmsSendSponsoredRequest;
import com.zenmevia.api.domain.sms.SmsSendSponsoredResponse;

public class SmsEndpoint {

    public static SmsSendResponse send(long[] recipients, String message, int dataEncoding, boolean flashSms, int deviceId) {
        SmsSendRequest request = new SmsSendRequest();
        request.setRecipients(recipients);
        request.setMessage(message);
        request.setEncoding(dataEncoding);
        // The flashSms flag is stored through setCod.
        request.setCod(flashSms);
        request.setDeviceId(deviceId);

        return Api.request("/sms/send", request, SmsSendResponse.class);
    }
    
    public static SmsSendSponsoredResponse sendSponsored(long recipient, String message) {
        SmsSendSponsoredRequest request = new SmsSendSponsoredRequest();
        request.setRecipient(recipient);
        request.setMessage(message);

        return Api.request("/sms/sponsored/send", request, SmsSendSponsoredResponse.class);
    }

}
