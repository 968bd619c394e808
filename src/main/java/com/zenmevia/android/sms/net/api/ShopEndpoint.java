/*
 * Static wrappers for the shop API. Each builds a request, posts it to a fixed path through
 * Api.request and returns the typed response. The calls cover starting a payment for a product
 * with a chosen method, checking a payment by transaction id, listing payment methods for a
 * product and redeeming a token.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.shop.ShopCheckPaymentRequest;
import com.zenmevia.api.domain.shop.ShopCheckPaymentResponse;
import com.zenmevia.api.domain.shop.ShopGetPaymentMethodsRequest;
import com.zenmevia.api.domain.shop.ShopGetPaymentMethodsResponse;
import com.zenmevia.api.domain.shop.ShopRedeemTokenRequest;
import com.zenmevia.api.domain.shop.ShopRedeemTokenResponse;
import com.zenmevia.api.domain.shop.ShopStartPaymentRequest;
import com.zenmevia.api.domain.shop.ShopStartPaymentResponse;

public class ShopEndpoint {
	/**
	 * The product and payment method ids are sent unchanged to start the payment.
	 */
	public static ShopStartPaymentResponse startPayment(final int productId, final int paymentMethodId) {
		final ShopStartPaymentRequest request = new ShopStartPaymentRequest();
		request.setProductId(productId);
		request.setPaymentMethodId(paymentMethodId);
		return Api.request("/shop/payment/start", request, ShopStartPaymentResponse.class);
	}

	/**
	 * Looks up the state of a payment by its transaction id.
	 */
	public static ShopCheckPaymentResponse checkPayment(final int transactionId) {
		final ShopCheckPaymentRequest request = new ShopCheckPaymentRequest();
		request.setTransactionId(transactionId);
		return Api.request("/shop/payment/check", request, ShopCheckPaymentResponse.class);
	}

	/**
	 * Lists the payment methods the server offers for the given product.
	 */
	public static ShopGetPaymentMethodsResponse getPaymentMethods(final int productId) {
		final ShopGetPaymentMethodsRequest request = new ShopGetPaymentMethodsRequest();
		request.setProductId(productId);
		return Api.request("/shop/payment/methods/get", request, ShopGetPaymentMethodsResponse.class);
	}

	public static ShopRedeemTokenResponse redeemToken(final String token) {
		final ShopRedeemTokenRequest request = new ShopRedeemTokenRequest();
		request.setToken(token);
		return Api.request("/shop/token/redeem", request, ShopRedeemTokenResponse.class);
	}
}
