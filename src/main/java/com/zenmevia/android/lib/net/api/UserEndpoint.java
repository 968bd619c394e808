/*
 * Static wrappers for account calls. Each method copies its arguments into the matching request
 * object, or sends a fresh empty one for delete and getBalance, and returns the response that
 * Api.request decodes for its fixed path. No method checks its arguments or the returned error
 * code; callers read that code from the response.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.user.UserChangePasswordRequest;
import com.zenmevia.api.domain.user.UserChangePasswordResponse;
import com.zenmevia.api.domain.user.UserCreateRequest;
import com.zenmevia.api.domain.user.UserCreateResponse;
import com.zenmevia.api.domain.user.UserDeleteRequest;
import com.zenmevia.api.domain.user.UserDeleteResponse;
import com.zenmevia.api.domain.user.UserGetBalanceRequest;
import com.zenmevia.api.domain.user.UserGetBalanceResponse;
import com.zenmevia.api.domain.user.UserLoginRequest;
import com.zenmevia.api.domain.user.UserLoginResponse;
import com.zenmevia.api.domain.user.UserVerifyMsisdnRequest;
import com.zenmevia.api.domain.user.UserVerifyMsisdnResponse;

public class UserEndpoint {

    public static UserChangePasswordResponse changePassword(String password) {
        UserChangePasswordRequest request = new UserChangePasswordRequest();
        request.setPassword(password);

        return Api.request("/user/password/change", request,
                UserChangePasswordResponse.class);
    }

    /**
     * The verification pin is sent as an int alongside the msisdn and password; nothing is
     * validated before the request is built.
     */
    public static UserCreateResponse create(long msisdn, String password, int msisdnVerifyPin) {
        UserCreateRequest request = new UserCreateRequest();
        request.setMsisdn(msisdn);
        request.setPassword(password);
        request.setMsisdnVerifyPin(msisdnVerifyPin);

        return Api.request("/user/create", request, UserCreateResponse.class);
    }

    public static UserDeleteResponse delete() {
        return Api.request("/user/delete", new UserDeleteRequest(), UserDeleteResponse.class);
    }

    public static UserGetBalanceResponse getBalance() {
        return Api.request("/user/balance/get", new UserGetBalanceRequest(), UserGetBalanceResponse.class);
    }

    /**
     * login always sends a null key with checkKey set to false, so only the msisdn and password
     * are supplied here.
     */
    public static UserLoginResponse login(long msisdn, String password) {
        UserLoginRequest request = new UserLoginRequest();
        request.setMsisdn(msisdn);
        request.setPassword(password);
        request.setKey(null);
        request.setCheckKey(false);

        return Api.request("/user/login", request, UserLoginResponse.class);
    }

    public static UserVerifyMsisdnResponse verifyMsisdn(long msisdn, int verifyPin) {
        UserVerifyMsisdnRequest request = new UserVerifyMsisdnRequest();
        request.setMsisdn(msisdn);
        request.setMsisdnVerifyPin(verifyPin);

        return Api.request("/user/msisdn/verify", request, UserVerifyMsisdnResponse.class);
    }

}
