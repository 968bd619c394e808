/*
 * Request naming a product id, a payment method id and a payment info string, on top of the
 * AuthRequest fields; all three elements are marked required.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionActivateRequest", namespace="")
@XmlType(name="userSubscriptionActivateRequest", namespace="")
public class UserSubscriptionActivateRequest extends AuthRequest {
	
	/**
	 * Kept as an opaque string; this class neither parses nor checks it.
	 */
	private String _paymentInfo;
	
	/**
	 * Both ids are plain ints that default to 0 when never set, so an unset id is marshalled as 0.
	 */
	private int _paymentMethodId;
	
	private int _productId;

	@XmlElement(name="paymentInfo", namespace="", required=true)
	public String getPaymentInfo() {
		return _paymentInfo;
	}

	@XmlElement(name="paymentMethodId", namespace="", required=true)
	public int getPaymentMethodId() {
		return _paymentMethodId;
	}

	@XmlElement(name="productId", namespace="", required=true)
	public int getProductId() {
		return _productId;
	}

	public void setPaymentInfo(String paymentInfo) {
		this._paymentInfo = paymentInfo;
	}

	public void setPaymentMethodId(int paymentMethodId) {
		this._paymentMethodId = paymentMethodId;
	}

	public void setProductId(int productId) {
		this._productId = productId;
	}
}
