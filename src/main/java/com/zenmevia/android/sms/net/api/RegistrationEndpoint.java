/*
 * Static wrappers for the registration-key flow. createRegistrationKey sends a password and
 * provider to obtain a key. checkRegistration sends that key back to the activation path.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.registration.RegistrationActivateRequest;
import com.zenmevia.api.domain.registration.RegistrationActivateResponse;
import com.zenmevia.api.domain.registration.RegistrationCreateKeyRequest;
import com.zenmevia.api.domain.registration.RegistrationCreateKeyResponse;

public class RegistrationEndpoint {
	/**
	 * Password and provider are sent as given; the created key is read from the returned response.
	 */
	public static RegistrationCreateKeyResponse createRegistrationKey(String password, String provider) {
		final RegistrationCreateKeyRequest request = new RegistrationCreateKeyRequest();
		request.setPassword(password);
		request.setProvider(provider);
		return Api.request("/registration/key/create", request, RegistrationCreateKeyResponse.class);
	}

	/**
	 * Despite its name, this posts to the activation path with the registration key.
	 */
	public static RegistrationActivateResponse checkRegistration(String registrationKey) {
		final RegistrationActivateRequest request = new RegistrationActivateRequest();
		request.setRegistrationKey(registrationKey);
		return Api.request("/registration/activate", request, RegistrationActivateResponse.class);
	}
}
