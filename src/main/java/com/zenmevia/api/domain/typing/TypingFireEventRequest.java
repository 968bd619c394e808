/*
 * Names the recipient for a typing event and is sent as the typingFireEventRequest root, with the
 * recipient as a required string element beside the inherited AuthRequest elements.
 */
package com.zenmevia.api.domain.typing;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "typingFireEventRequest", namespace = "")
@XmlType(name = "typingFireEventRequest", namespace = "")
public class TypingFireEventRequest extends AuthRequest {
	private String _recipient;

	@XmlElement(name = "recipient", namespace = "", required = true)
	public String getRecipient() {
		return _recipient;
	}

	public void setRecipient(String recipient) {
		_recipient = recipient;
	}
}
