package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.userSubscription.UserSubscriptionActivateRequest;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionActivateResponse;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionDeactivateRequest;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionDeactivateResponse;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionGetRequest;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionGetResponse;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionLogRequest;
import com.zenmevia.api.domain.userSubscription.UserSubscriptionLogResponse;

/**
 * Subscription endpoint. Provides methods for managing subscriptions.
 */
public class UserSubscriptionEndpoint
{
	/**
	 * Activates the requested subscription for the current user using the given payment method and payment info.
	 * 
	 * @return {@link UserSubscriptionActivateResponse}
	 */
	public static UserSubscriptionActivateResponse activateSubscription(final int productId, final int paymentMethodId, final String paymentInfo)
	{
		final UserSubscriptionActivateRequest request = new UserSubscriptionActivateRequest();
		request.setProductId(productId);
		request.setPaymentMethodId(paymentMethodId);
		request.setPaymentInfo(paymentInfo);
		// All four subscription calls go through Api.request with a fixed path and the matching
		// response class; the request object carries only the fields set here.
		return Api.request("/user/subscription/activate", request, UserSubscriptionActivateResponse.class);
	}
	
	/**
	 * Deactivates the current active subscription for the current user.
	 * 
	 * @return {@link UserSubscriptionDeactivateResponse}
	 */
	public static UserSubscriptionDeactivateResponse deactivateSubscription()
	{
		final UserSubscriptionDeactivateRequest request = new UserSubscriptionDeactivateRequest();
		// The request has no fields set, so which subscription gets deactivated is decided by the
		// server from the authenticated user.
		return Api.request("/user/subscription/deactivate", request, UserSubscriptionDeactivateResponse.class);
	}
	
	/**
	 * Returns information about the users current subscription.
	 * 
	 * @return {@link UserSubscriptionGetResponse}
	 */
	public static UserSubscriptionGetResponse getSubscription()
	{
		final UserSubscriptionGetRequest request = new UserSubscriptionGetRequest();
		// An empty request is sent, so the result depends only on the user the call authenticates
		// as.
		return Api.request("/user/subscription/get", request, UserSubscriptionGetResponse.class);
	}
	
	/**
	 * Logs a subscription info event.
	 * 
	 * @return {@link UserSubscriptionLogResponse}
	 */
	public static UserSubscriptionLogResponse logSubscription(final int productId, final int paymentMethodId, final String source, final int eventId)
	{
		final UserSubscriptionLogRequest request = new UserSubscriptionLogRequest();
		request.setProductId(productId);
		request.setPaymentMethodId(paymentMethodId);
		request.setSource(source);
		request.setEventId(eventId);
		// Logging is a server call like the others and returns a response whose error code the
		// caller can check.
		return Api.request("/user/subscription/log", request, UserSubscriptionLogResponse.class);
	}
}
