/*
 * JAXB response body returning messages as an array of UserMessageMessage, each written as a
 * repeated messages element; that element type's own properties decide what each entry contains.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageGetMessagesResponse", namespace = "")
@XmlType(name = "userMessageGetMessagesResponse", namespace = "")
public class UserMessageGetMessagesResponse extends Response {

	private UserMessageMessage[] _messages;

	@XmlElement(name = "messages", namespace = "", required = true)
	public UserMessageMessage[] getMessages() {
		return _messages;
	}

	public void setMessages(UserMessageMessage[] messages) {
		_messages = messages;
	}

}
