/*
 * JAXB response body returning a single messageId element; because the field is a primitive int, a
 * response built without calling setMessageId marshals the id as 0.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageInsertResponse", namespace = "")
@XmlType(name = "userMessageInsertResponse", namespace = "")
public class UserMessageInsertResponse extends Response {

	private int _messageId;

	@XmlElement(name = "messageId", namespace = "", required = true)
	public int getMessageId() {
		return _messageId;
	}

	public void setMessageId(int messageId) {
		_messageId = messageId;
	}

}
