/*
 * Reports a balance as three optional elements under the userGetBalanceResponse root, extending
 * Response.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userGetBalanceResponse", namespace = "")
@XmlType(name = "userGetBalanceResponse", namespace = "")
public class UserGetBalanceResponse extends Response {
	/**
	 * credit is a double mapped to xs:double, so amounts are binary floating point. A value such
	 * as 0.1 is not held exactly, and sums or comparisons of credit need to allow for that.
	 */
	private double _credit;
	private int _freeSms;
	private int _subscriptionSms;

	@XmlElement(name = "credit", namespace = "")
	public double getCredit() {
		return _credit;
	}

	@XmlElement(name = "freeSms", namespace = "")
	public int getFreeSms() {
		return _freeSms;
	}

	@XmlElement(name = "subscriptionSms", namespace = "")
	public int getSubscriptionSms() {
		return _subscriptionSms;
	}

	public void setCredit(double credit) {
		_credit = credit;
	}

	public void setFreeSms(int freeSms) {
		_freeSms = freeSms;
	}

	public void setSubscriptionSms(int subscriptionSms) {
		_subscriptionSms = subscriptionSms;
	}
}
