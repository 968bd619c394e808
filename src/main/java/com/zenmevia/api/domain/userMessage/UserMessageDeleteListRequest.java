/*
 * JAXB request body carrying message ids as an int array, written as one messageIds element per
 * id; duplicates are kept as given, since nothing here checks them.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageDeleteListRequest", namespace = "")
@XmlType(name = "userMessageDeleteListRequest", namespace = "")
public class UserMessageDeleteListRequest extends AuthRequest {

	private int[] _messageIds;

	@XmlElement(name = "messageIds", namespace = "", required = true)
	public int[] getMessageIds() {
		return _messageIds;
	}

	public void setMessageIds(int[] messageIds) {
		_messageIds = messageIds;
	}

}
