/*
 * Returns a list of payment methods as ShopPaymentMethod entries inside the root element
 * shopGetPaymentMethodsResponse, next to the common Response fields.
 */
package com.zenmevia.api.domain.shop;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopGetPaymentMethodsResponse).
 * 
 */
@XmlRootElement(name = "shopGetPaymentMethodsResponse", namespace = "")
@XmlType(name = "shopGetPaymentMethodsResponse", namespace = "")
public class ShopGetPaymentMethodsResponse extends Response {
	/**
	 * JAXB writes each array entry as its own paymentMethods element; a null array writes none,
	 * and input with no such elements leaves the field null rather than an empty array.
	 */
	private ShopPaymentMethod[] _paymentMethods;

	public ShopGetPaymentMethodsResponse() {
	}

	@XmlElement(name = "paymentMethods", namespace = "")
	public ShopPaymentMethod[] getPaymentMethods() {
		return _paymentMethods;
	}

	public void setPaymentMethods(ShopPaymentMethod[] paymentMethods) {
		_paymentMethods = paymentMethods;
	}
}
