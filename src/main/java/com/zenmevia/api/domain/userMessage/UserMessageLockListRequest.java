/*
 * JAXB request body carrying message ids as an int array, marshalled as one messageIds element per
 * id; setMessageIds stores the caller's array reference, so later changes to that array show
 * through.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageLockListRequest", namespace = "")
@XmlType(name = "userMessageLockListRequest", namespace = "")
public class UserMessageLockListRequest extends AuthRequest {

	private int[] _messageIds;

	@XmlElement(name = "messageIds", namespace = "", required = true)
	public int[] getMessageIds() {
		return _messageIds;
	}

	public void setMessageIds(int[] messageIds) {
		_messageIds = messageIds;
	}

}
