/*
 * Submits a token to be redeemed, as the root element shopRedeemTokenRequest extending
 * AuthRequest.
 */
package com.zenmevia.api.domain.shop;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopRedeemTokenRequest).
 * 
 */
@XmlRootElement(name = "shopRedeemTokenRequest", namespace = "")
@XmlType(name = "shopRedeemTokenRequest", namespace = "")
public class ShopRedeemTokenRequest extends AuthRequest {
	/**
	 * Unlike the int ids of the other requests, a missing token stays null instead of taking a
	 * default, so code reading it has to handle null.
	 */
	private String _token; // required

	public ShopRedeemTokenRequest() {
	}

	@XmlElement(name = "token", namespace = "", required = true)
	public String getToken() {
		return _token;
	}

	public void setToken(String token) {
		_token = token;
	}
}
