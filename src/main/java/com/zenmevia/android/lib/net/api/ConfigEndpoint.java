/*
 * Static wrappers for the configuration API that build a request and send it through Api.request.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.config.ConfigGetCountriesRequest;
import com.zenmevia.api.domain.config.ConfigGetCountriesResponse;
import com.zenmevia.api.domain.config.ConfigGetProductsRequest;
import com.zenmevia.api.domain.config.ConfigGetProductsResponse;

public class ConfigEndpoint
{
	public static ConfigGetCountriesResponse getCountries()
	{
		ConfigGetCountriesRequest request = new ConfigGetCountriesRequest();
		return Api.request("/config/countries/get", request, ConfigGetCountriesResponse.class);
	}

	/**
	 * The filter string is stored as the request's product type, and full is passed through
	 * unchanged.
	 */
	public static ConfigGetProductsResponse getProducts(boolean full, String filter)
	{
		ConfigGetProductsRequest request = new ConfigGetProductsRequest();
		request.setFull(full);
		request.setProductType(filter);
		return Api.request("/config/products/get", request, ConfigGetProductsResponse.class);
	}
}
