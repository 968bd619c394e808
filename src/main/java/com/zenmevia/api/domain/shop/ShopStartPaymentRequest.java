/*
 * Starts a payment for one product with one chosen payment method, both given as int ids, in the
 * root element shopStartPaymentRequest extending AuthRequest.
 */
package com.zenmevia.api.domain.shop;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopStartPaymentRequest).
 * 
 */
@XmlRootElement(name = "shopStartPaymentRequest", namespace = "")
@XmlType(name = "shopStartPaymentRequest", namespace = "")
public class ShopStartPaymentRequest extends AuthRequest {
	/**
	 * The getters mark both ids required=true, yet as primitives an id left out of the input still
	 * arrives as 0 rather than failing.
	 */
	private int _paymentMethodId;

	private int _productId;

	public ShopStartPaymentRequest() {
	}

	@XmlElement(name = "paymentMethodId", namespace = "", required = true)
	public int getPaymentMethodId() {
		return _paymentMethodId;
	}

	@XmlElement(name = "productId", namespace = "", required = true)
	public int getProductId() {
		return _productId;
	}

	public void setPaymentMethodId(int paymentMethodId) {
		_paymentMethodId = paymentMethodId;
	}

	public void setProductId(int productId) {
		_productId = productId;
	}
}
