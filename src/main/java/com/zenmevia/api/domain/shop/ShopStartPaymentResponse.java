/*
 * Answers a payment start with a payed flag, an optional redirect URL and a transaction id,
 * marshalled as shopStartPaymentResponse. The transaction id has the same int form that
 * ShopCheckPaymentRequest takes, and payed and redirectUrl repeat the fields of
 * ShopCheckPaymentResponse.
 */
package com.zenmevia.api.domain.shop;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopStartPaymentResponse).
 * 
 */
@XmlRootElement(name = "shopStartPaymentResponse", namespace = "")
@XmlType(name = "shopStartPaymentResponse", namespace = "")
public class ShopStartPaymentResponse extends Response {
	/**
	 * False by default, and being primitive it is always written out, even when never set.
	 */
	private boolean _payed;

	private String _redirectUrl;

	/**
	 * 0 until set, and JAXB still writes the element because an int cannot be null.
	 */
	private int _transactionId;

	public ShopStartPaymentResponse() {
	}

	@XmlElement(name = "payed", namespace = "")
	public boolean getPayed() {
		return _payed;
	}

	@XmlElement(name = "redirectUrl", namespace = "")
	public String getRedirectUrl() {
		return _redirectUrl;
	}

	@XmlElement(name = "transactionId", namespace = "")
	public int getTransactionId() {
		return _transactionId;
	}

	public void setPayed(boolean payed) {
		_payed = payed;
	}

	public void setRedirectUrl(String redirectUrl) {
		_redirectUrl = redirectUrl;
	}

	public void setTransactionId(int transactionId) {
		_transactionId = transactionId;
	}
}
