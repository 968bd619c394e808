/*
 * JAXB response body returning conversation summaries; each UserMessageConversation in the array
 * is written as a repeated conversations element, and a null array writes none, the same XML an
 * empty array gives.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageGetConversationsResponse", namespace = "")
@XmlType(name = "userMessageGetConversationsResponse", namespace = "")
public class UserMessageGetConversationsResponse extends Response {

	private UserMessageConversation[] _conversations;

	@XmlElement(name = "conversations", namespace = "", required = true)
	public UserMessageConversation[] getConversations() {
		return _conversations;
	}

	public void setConversations(UserMessageConversation[] conversations) {
		_conversations = conversations;
	}

}
