/*
 * Holds the result of a payment check, a payed flag and a redirect URL, marshalled as the root
 * element shopCheckPaymentResponse on top of the common Response fields.
 */
package com.zenmevia.api.domain.shop;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopCheckPaymentResponse).
 * 
 */
@XmlRootElement(name = "shopCheckPaymentResponse", namespace = "")
@XmlType(name = "shopCheckPaymentResponse", namespace = "")
public class ShopCheckPaymentResponse extends Response {
	/**
	 * False unless set, so input without a payed element reads as not paid.
	 */
	private boolean _payed;

	/**
	 * May stay null, and JAXB then writes no redirectUrl element at all.
	 */
	private String _redirectUrl;

	public ShopCheckPaymentResponse() {
	}

	@XmlElement(name = "payed", namespace = "")
	public boolean getPayed() {
		return _payed;
	}

	@XmlElement(name = "redirectUrl", namespace = "")
	public String getRedirectUrl() {
		return _redirectUrl;
	}

	public void setPayed(boolean payed) {
		_payed = payed;
	}

	public void setRedirectUrl(String redirectUrl) {
		_redirectUrl = redirectUrl;
	}
}
