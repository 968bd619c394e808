/*
 * JAXB request body naming a single conversation by its address string; the element is marked
 * required, but a null address is left out when marshalled and reads back as null.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageDeleteConversationRequest", namespace = "")
@XmlType(name = "userMessageDeleteConversationRequest", namespace = "")
public class UserMessageDeleteConversationRequest extends AuthRequest {

	private String _address;

	@XmlElement(name = "address", namespace = "", required = true)
	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		_address = address;
	}

}
