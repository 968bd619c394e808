/*
 * Asks for the payment methods of one product, identified by its int id, as the root element
 * shopGetPaymentMethodsRequest with AuthRequest's authentication fields.
 */
package com.zenmevia.api.domain.shop;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopGetPaymentMethodsRequest).
 * 
 */
@XmlRootElement(name = "shopGetPaymentMethodsRequest", namespace = "")
@XmlType(name = "shopGetPaymentMethodsRequest", namespace = "")
public class ShopGetPaymentMethodsRequest extends AuthRequest {
	/**
	 * Primitive, so a productId left out of the input unmarshals as 0 instead of causing an error.
	 */
	private int _productId; // required

	public ShopGetPaymentMethodsRequest() {
	}

	@XmlElement(name = "productId", namespace = "", required = true)
	public int getProductId() {
		return _productId;
	}

	public void setProductId(int productId) {
		_productId = productId;
	}
}
