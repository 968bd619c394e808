/*
 * JAXB request body holding one messageId; as a primitive int it unmarshals to 0 when the element
 * is missing, even though the getter marks it required.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageDeleteRequest", namespace = "")
@XmlType(name = "userMessageDeleteRequest", namespace = "")
public class UserMessageDeleteRequest extends AuthRequest {

	private int _messageId;

	@XmlElement(name = "messageId", namespace = "", required = true)
	public int getMessageId() {
		return _messageId;
	}

	public void setMessageId(int messageId) {
		_messageId = messageId;
	}

}
