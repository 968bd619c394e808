/*
 * Builds registration request objects and sends each one through Api.request to a fixed server
 * path, returning the response parsed into the matching response class. Each static method fills
 * one request and makes one call. No state is kept between calls, so callers handle any ordering
 * themselves.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.registration.RegistrationActivateRequest;
import com.zenmevia.api.domain.registration.RegistrationActivateResponse;
import com.zenmevia.api.domain.registration.RegistrationCreateKeyRequest;
import com.zenmevia.api.domain.registration.RegistrationCreateKeyResponse;
import com.zenmevia.api.domain.registration.RegistrationCreateRequest;
import com.zenmevia.api.domain.registration.RegistrationCreateResponse;

public class RegistrationEndpoint
{
    public static RegistrationCreateResponse checkRegistration(long msisdn)
    {
        RegistrationCreateRequest createRequest = new RegistrationCreateRequest();
        createRequest.setMsisdn(msisdn);
        // The create request always carries a fixed password and the test flag, whatever number is
        // passed in.
        createRequest.setPassword("mysms");
        createRequest.setTest(true);

        return Api.request("/registration/create", createRequest, RegistrationCreateResponse.class);
    }

    public static RegistrationCreateKeyResponse createRegistrationKey(String password, String provider)
    {
        RegistrationCreateKeyRequest createRequest = new RegistrationCreateKeyRequest();
        createRequest.setPassword(password);
        createRequest.setProvider(provider);

        return Api.request("/registration/key/create", createRequest, RegistrationCreateKeyResponse.class);
    }

    /**
     * This overload is chosen by parameter type: a long number goes to the create path, while a
     * String key goes to the activate path and yields an activation response.
     */
    public static RegistrationActivateResponse checkRegistration(String key)
    {
        RegistrationActivateRequest activateRequest = new RegistrationActivateRequest();
        activateRequest.setRegistrationKey(key);

        return Api.request("/registration/activate", activateRequest, RegistrationActivateResponse.class);
    }
}
