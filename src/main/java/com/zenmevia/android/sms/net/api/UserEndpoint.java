/*
 * Wraps each user-account call to the server in a static method. Each method builds the matching
 * request object from its arguments and passes it to Api.request, together with a fixed path and
 * the expected response class, then returns whatever that call gives back. No state is kept
 * between calls and nothing is checked locally, so empty passwords, zero numbers and failed
 * requests are left to the server and to Api.request. The methods do not depend on each other, so
 * any order, such as verifying a number before creating an account, is up to the callers.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.user.UserChangePasswordRequest;
import com.zenmevia.api.domain.user.UserChangePasswordResponse;
import com.zenmevia.api.domain.user.UserCreateRequest;
import com.zenmevia.api.domain.user.UserCreateResponse;
import com.zenmevia.api.domain.user.UserDeactivateSubscriptionRequest;
import com.zenmevia.api.domain.user.UserDeactivateSubscriptionResponse;
import com.zenmevia.api.domain.user.UserDeleteRequest;
import com.zenmevia.api.domain.user.UserDeleteResponse;
import com.zenmevia.api.domain.user.UserGetBalanceRequest;
import com.zenmevia.api.domain.user.UserGetBalanceResponse;
import com.zenmevia.api.domain.user.UserLoginRequest;
import com.zenmevia.api.domain.user.UserLoginResponse;
import com.zenmevia.api.domain.user.UserResetPasswordRequest;
import com.zenmevia.api.domain.user.UserResetPasswordResponse;
import com.zenmevia.api.domain.user.UserVerifyMsisdnRequest;
import com.zenmevia.api.domain.user.UserVerifyMsisdnResponse;

public class UserEndpoint
{
    /**
     * The phone number travels as a numeric long, so any conversion from typed text happens before
     * this call.
     */
    public static UserLoginResponse login(final long msisdn, final String password)
    {
        UserLoginRequest request = new UserLoginRequest();
        request.setMsisdn(msisdn);
        request.setPassword(password);

        return Api.request("/user/login", 
                request,
                UserLoginResponse.class);
    }

    /**
     * The PIN is sent as an int in the same request as the new credentials, so account creation
     * and number verification happen in one server call here.
     */
    public static UserCreateResponse create(final long msisdn, final String password, final int verifyPin)
    {
        UserCreateRequest request = new UserCreateRequest();
        request.setMsisdn(msisdn);
        request.setPassword(password);
        request.setMsisdnVerifyPin(verifyPin);

        return Api.request("/user/create", 
                request,
                UserCreateResponse.class);
    }

    /**
     * Like getBalance and deactivateSubscription, this sends a request with no fields set, so
     * nothing in the body names the account it acts on.
     */
    public static UserDeleteResponse delete()
    {
        UserDeleteRequest request = new UserDeleteRequest();

        return Api.request("/user/delete", 
                request,
                UserDeleteResponse.class);
    }
    
    public static UserGetBalanceResponse getBalance()
    {
        UserGetBalanceRequest request = new UserGetBalanceRequest();
        
        return Api.request("/user/balance/get", 
                request,
                UserGetBalanceResponse.class);
    }
    
    /**
     * Sends the number and PIN without creating an account; UserVerifyMsisdnTask calls this after
     * parsing the PIN from text.
     */
    public static UserVerifyMsisdnResponse verifyMsisdn(final long msisdn, final int verifyPin)
    {
        UserVerifyMsisdnRequest request = new UserVerifyMsisdnRequest();
        request.setMsisdn(msisdn);
        request.setMsisdnVerifyPin(verifyPin);
        
        return Api.request("/user/msisdn/verify", 
                request,
                UserVerifyMsisdnResponse.class);
    }
    
    public static UserChangePasswordResponse changePassword(final String password)
    {
        UserChangePasswordRequest request = new UserChangePasswordRequest();
        request.setPassword(password);
        
        return Api.request("/user/password/change", 
                request,
                UserChangePasswordResponse.class);
    }
    
    public static UserResetPasswordResponse resetPassword(final long msisdn)
    {
        UserResetPasswordRequest request = new UserResetPasswordRequest();
        request.setMsisdn(msisdn);
        
        return Api.request("/user/password/reset", 
                request,
                UserResetPasswordResponse.class);
    }
    
    public static UserDeactivateSubscriptionResponse deactivateSubscription()
    {
        UserDeactivateSubscriptionRequest request = new UserDeactivateSubscriptionRequest();
        
        return Api.request("/user/subscription/deactivate", 
                request,
                UserDeactivateSubscriptionResponse.class);
    }
}
