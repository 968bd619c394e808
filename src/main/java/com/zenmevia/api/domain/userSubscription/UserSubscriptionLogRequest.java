/*
 * Request recording one event: an event id, a product id, a payment method id and a free-text
 * source, on top of the AuthRequest fields. Every element is marked required, and each is read
 * through its annotated getter and filled through the matching setter.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionLogRequest", namespace="")
@XmlType(name="userSubscriptionLogRequest", namespace="")
public class UserSubscriptionLogRequest extends AuthRequest {
	
	/**
	 * The three ids are ints that default to 0, so an unset id is marshalled as 0 rather than left
	 * out.
	 */
	private int _eventId;
	
	private int _paymentMethodId;
	
	private int _productId;
	
	/**
	 * Unlike the ids, source stays null if it is never set.
	 */
	private String _source;
	
	@XmlElement(name="eventId", namespace="", required=true)
	public int getEventId() {
		return _eventId;
	}

	@XmlElement(name="paymentMethodId", namespace="", required=true)
	public int getPaymentMethodId() {
		return _paymentMethodId;
	}

	@XmlElement(name="productId", namespace="", required=true)
	public int getProductId() {
		return _productId;
	}
	
	@XmlElement(name="source", namespace="", required=true)
	public String getSource() {
		return _source;
	}
	
	public void setEventId(int eventId) {
		this._eventId = eventId;
	}

	public void setPaymentMethodId(int paymentMethodId) {
		this._paymentMethodId = paymentMethodId;
	}

	public void setProductId(int productId) {
		this._productId = productId;
	}
	
	public void setSource(String source) {
		this._source = source;
	}
}
