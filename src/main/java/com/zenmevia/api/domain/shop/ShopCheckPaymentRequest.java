/*
 * Carries the transaction id of a payment to be checked, as the XML root element
 * shopCheckPaymentRequest, with the authentication fields inherited from AuthRequest.
 */
package com.zenmevia.api.domain.shop;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopCheckPaymentRequest).
 * 
 */
@XmlRootElement(name = "shopCheckPaymentRequest", namespace = "")
@XmlType(name = "shopCheckPaymentRequest", namespace = "")
public class ShopCheckPaymentRequest extends AuthRequest {
	/**
	 * As a primitive this reads 0 when the element is missing from the input, because
	 * required=true only marks the element in a generated schema and JAXB does not enforce it
	 * while unmarshalling.
	 */
	private int _transactionId; // required

	public ShopCheckPaymentRequest() {
	}

	@XmlElement(name = "transactionId", namespace = "", required = true)
	public int getTransactionId() {
		return _transactionId;
	}

	public void setTransactionId(int transactionId) {
		_transactionId = transactionId;
	}
}
