/*
 * Static wrappers that fetch configuration from the server. Each builds a request, posts it to a
 * fixed path through Api.request and returns the typed response.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.config.ConfigGetCountriesRequest;
import com.zenmevia.api.domain.config.ConfigGetCountriesResponse;
import com.zenmevia.api.domain.config.ConfigGetProductsRequest;
import com.zenmevia.api.domain.config.ConfigGetProductsResponse;

public class ConfigEndpoint {
	public static ConfigGetCountriesResponse getCountries() {
		final ConfigGetCountriesRequest request = new ConfigGetCountriesRequest();
		return Api.request("/config/countries/get", request, ConfigGetCountriesResponse.class);
	}

	/**
	 * The full flag and productType are forwarded unchanged, and no filtering happens on the
	 * client side.
	 */
	public static ConfigGetProductsResponse getProducts(final boolean full, final String productType) {
		final ConfigGetProductsRequest request = new ConfigGetProductsRequest();
		request.setFull(full);
		request.setProductType(productType);
		return Api.request("/config/products/get", request, ConfigGetProductsResponse.class);
	}
}
