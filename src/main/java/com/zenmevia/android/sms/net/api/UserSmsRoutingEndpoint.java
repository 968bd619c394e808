/*
 * Reads and writes the per-number SMS routing choice on the server through Api.request, and
 * defines the routing codes.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.user.UserGetSmsRoutingRequest;
import com.zenmevia.api.domain.user.UserGetSmsRoutingResponse;
import com.zenmevia.api.domain.user.UserSetSmsRoutingRequest;
import com.zenmevia.api.domain.user.UserSetSmsRoutingResponse;

public class UserSmsRoutingEndpoint
{
    /**
     * Routing codes 0 to 2, named after the routes. UserSmsRoutingThread compares a received code
     * with a connector's carrierId instead of with these constants.
     */
    public static final int SMS_ROUTING_SIM = 0; 
    public static final int SMS_ROUTING_MYSMS = 1; 
    public static final int SMS_ROUTING_A2A = 2; 
    
    public static UserGetSmsRoutingResponse getRouting(final long msisdn)
    {
        UserGetSmsRoutingRequest request = new UserGetSmsRoutingRequest();
        request.setMsisdn(msisdn);
        
        return Api.request("/user/smsrouting/get", 
                request,
                UserGetSmsRoutingResponse.class);
    }
    
    /**
     * The caller fills in both the number and the routing code before calling.
     */
    public static UserSetSmsRoutingResponse setRouting(UserSetSmsRoutingRequest request)
    {
        return Api.request("/user/smsrouting/set", 
                request,
                UserSetSmsRoutingResponse.class);
    }
}
