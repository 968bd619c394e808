/*
 * Static wrappers for the shop API. Each method fills a request with its int ids or token and
 * posts it through Api.request to a fixed path.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.shop.ShopCheckPaymentRequest;
import com.zenmevia.api.domain.shop.ShopCheckPaymentResponse;
import com.zenmevia.api.domain.shop.ShopGetPaymentMethodsRequest;
import com.zenmevia.api.domain.shop.ShopGetPaymentMethodsResponse;
import com.zenmevia.api.domain.shop.ShopRedeemTokenRequest;
import com.zenmevia.api.domain.shop.ShopRedeemTokenResponse;
import com.zenmevia.api.domain.shop.ShopStartPaymentRequest;
import com.zenmevia.api.domain.shop.ShopStartPaymentResponse;

public class ShopEndpoint
{
	/**
	 * Asks the server for the state of the transaction with this id.
	 */
	public static ShopCheckPaymentResponse checkPayment(int transactionId)
	{
		ShopCheckPaymentRequest request = new ShopCheckPaymentRequest();
		request.setTransactionId(transactionId);
		return Api.request("/shop/payment/check", request, ShopCheckPaymentResponse.class);
	}

	/**
	 * Fetches the payment methods on offer for one product id.
	 */
	public static ShopGetPaymentMethodsResponse getPaymentMethods(int productId)
	{
		ShopGetPaymentMethodsRequest request = new ShopGetPaymentMethodsRequest();
		request.setProductId(productId);
		return Api.request("/shop/payment/methods/get", request, ShopGetPaymentMethodsResponse.class);
	}

	/**
	 * Sends the token string to the redeem path unchanged.
	 */
	public static ShopRedeemTokenResponse redeemToken(String token)
	{
		ShopRedeemTokenRequest request = new ShopRedeemTokenRequest();
		request.setToken(token);
		return Api.request("/shop/token/redeem", request, ShopRedeemTokenResponse.class);
	}

	/**
	 * Starts payment for a product using the chosen method id.
	 */
	public static ShopStartPaymentResponse startPayment(int productId, int paymentMethodId)
	{
		ShopStartPaymentRequest request = new ShopStartPaymentRequest();
		request.setProductId(productId);
		request.setPaymentMethodId(paymentMethodId);
		return Api.request("/shop/payment/start", request, ShopStartPaymentResponse.class);
	}
}
