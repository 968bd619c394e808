/*
 * Sends one message to a single recipient given as a long, in the root element
 * smsSendSponsoredRequest with AuthRequest's authentication fields; unlike SmsSendRequest it has
 * no device, encoding or test options.
 */
package com.zenmevia.api.domain.sms;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SmsSendSponsoredRequest).
 * 
 */
@XmlRootElement(name = "smsSendSponsoredRequest", namespace = "")
@XmlType(name = "smsSendSponsoredRequest", namespace = "")
public class SmsSendSponsoredRequest extends AuthRequest {
	/**
	 * Null if never set, in which case no message element is marshalled.
	 */
	private String _message; // required

	/**
	 * A single long rather than SmsSendRequest's array, and 0 when the element is missing.
	 */
	private long _recipient; // required

	public SmsSendSponsoredRequest() {
	}

	@XmlElement(name = "message", namespace = "", required = true)
	public String getMessage() {
		return _message;
	}

	@XmlElement(name = "recipient", namespace = "", required = true)
	public long getRecipient() {
		return _recipient;
	}

	public void setMessage(String message) {
		_message = message;
	}

	public void setRecipient(long recipient) {
		_recipient = recipient;
	}
}
