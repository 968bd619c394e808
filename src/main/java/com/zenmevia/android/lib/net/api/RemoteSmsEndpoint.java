/*
 * Forwards a caller-built report of a failed remote SMS to the server's failure path through
 * Api.request and returns the parsed response.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.remoteSms.RemoteSmsFailedRequest;
import com.zenmevia.api.domain.remoteSms.RemoteSmsFailedResponse;

public class RemoteSmsEndpoint
{
    public static RemoteSmsFailedResponse remoteSmsFailed(RemoteSmsFailedRequest request)
    {
        return Api.request("/remote/sms/failed", request, RemoteSmsFailedResponse.class);
    }
}
