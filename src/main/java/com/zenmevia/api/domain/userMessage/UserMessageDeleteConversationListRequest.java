/*
 * JAXB request body listing conversation addresses; the String array marshals as one repeated
 * addresses element per entry, so a null or empty array produces no elements at all.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageDeleteConversationListRequest", namespace = "")
@XmlType(name = "userMessageDeleteConversationListRequest", namespace = "")
public class UserMessageDeleteConversationListRequest extends AuthRequest {

	private String[] _addresses;

	@XmlElement(name = "addresses", namespace = "", required = true)
	public String[] getAddresses() {
		return _addresses;
	}

	public void setAddresses(String[] addresses) {
		_addresses = addresses;
	}

}
