/*
 * JAXB request body pairing an address with message text, both marked required; as plain strings
 * either can still be null, and JAXB then leaves that element out when marshalling rather than
 * writing an empty one.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageInsertRequest", namespace = "")
@XmlType(name = "userMessageInsertRequest", namespace = "")
public class UserMessageInsertRequest extends AuthRequest {

	private String _address;
	private String _message;

	@XmlElement(name = "address", namespace = "", required = true)
	public String getAddress() {
		return _address;
	}

	@XmlElement(name = "message", namespace = "", required = true)
	public String getMessage() {
		return _message;
	}

	public void setAddress(String address) {
		_address = address;
	}

	public void setMessage(String message) {
		_message = message;
	}

}
