/*
 * Reports the two numbers a token redemption yields, smsFree and subscriptionLength, as the root
 * element shopRedeemTokenResponse on top of the common Response fields.
 */
package com.zenmevia.api.domain.shop;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopRedeemTokenResponse).
 * 
 */
@XmlRootElement(name = "shopRedeemTokenResponse", namespace = "")
@XmlType(name = "shopRedeemTokenResponse", namespace = "")
public class ShopRedeemTokenResponse extends Response {
	/**
	 * Both ints default to 0, and because primitives cannot be null JAXB always writes both
	 * elements, so a response whose setters were never called still shows smsFree and
	 * subscriptionLength as 0.
	 */
	private int _smsFree;

	private int _subscriptionLength;

	public ShopRedeemTokenResponse() {
	}

	@XmlElement(name = "smsFree", namespace = "")
	public int getSmsFree() {
		return _smsFree;
	}

	@XmlElement(name = "subscriptionLength", namespace = "")
	public int getSubscriptionLength() {
		return _subscriptionLength;
	}

	public void setSmsFree(int smsFree) {
		_smsFree = smsFree;
	}

	public void setSubscriptionLength(int subscriptionLength) {
		_subscriptionLength = subscriptionLength;
	}
}
