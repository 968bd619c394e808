/*
 * Reply to the subscription lookup giving a product id, a status code and a period end date, plus
 * the Response fields; none of these three elements is marked required.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.Response;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionGetResponse", namespace="")
@XmlType(name="userSubscriptionGetResponse", namespace="")
public class UserSubscriptionGetResponse extends Response {

	/**
	 * JAXB maps java.util.Date to xs:dateTime; when this field is null, the element is left out of
	 * the output.
	 */
	private Date _periodEnd;
	
	private int _productId;
	
	/**
	 * A bare int code with no meaning defined here; like productId, it reads 0 when never set.
	 */
	private int _status;
	
	@XmlElement(name="periodEnd", namespace="")
	public Date getPeriodEnd() {
		return _periodEnd;
	}

	@XmlElement(name="productId", namespace="")
	public int getProductId() {
		return _productId;
	}

	@XmlElement(name="status", namespace="")
	public int getStatus() {
		return _status;
	}
	
	public void setPeriodEnd(Date periodEnd) {
		this._periodEnd = periodEnd;
	}

	public void setProductId(int productId) {
		this._productId = productId;
	}

	public void setStatus(int status) {
		this._status = status;
	}
}
