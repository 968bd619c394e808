/*
 * Serializable summary of one message conversation: its address, the date of its last message, the
 * highest message id, total, unread and unsent counts, and a snippet. It carries @XmlType but no
 * @XmlRootElement, so it is marshalled only as a nested element, as in the conversations array of
 * the get-conversations response.
 */
package com.zenmevia.api.domain.userMessage;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "userMessageConversation", namespace = "")
public class UserMessageConversation implements Serializable {

	private String _address;
	/**
	 * JAXB writes java.util.Date as an xs:dateTime value; a null date leaves the element out
	 * despite required being set.
	 */
	private Date _dateLastMessage;
	/**
	 * Primitive counters: each reads as 0 when its element is missing, so zero values and absent
	 * ones look the same.
	 */
	private int _maxMessageId;
	private int _messages;
	private int _messagesUnread;
	private int _messagesUnsent;
	private String _snippet;

	@XmlElement(name = "address", namespace = "", required = true)
	public String getAddress() {
		return _address;
	}

	@XmlElement(name = "dateLastMessage", namespace = "", required = true)
	public Date getDateLastMessage() {
		return _dateLastMessage;
	}

	@XmlElement(name = "maxMessageId", namespace = "", required = true)
	public int getMaxMessageId() {
		return _maxMessageId;
	}

	@XmlElement(name = "messages", namespace = "", required = true)
	public int getMessages() {
		return _messages;
	}

	@XmlElement(name = "messagesUnread", namespace = "", required = true)
	public int getMessagesUnread() {
		return _messagesUnread;
	}

	@XmlElement(name = "messagesUnsent", namespace = "", required = true)
	public int getMessagesUnsent() {
		return _messagesUnsent;
	}

	@XmlElement(name = "snippet", namespace = "", required = true)
	public String getSnippet() {
		return _snippet;
	}

	public void setAddress(String address) {
		_address = address;
	}

	public void setDateLastMessage(Date dateLastMessage) {
		_dateLastMessage = dateLastMessage;
	}

	public void setMaxMessageId(int maxMessageId) {
		_maxMessageId = maxMessageId;
	}

	public void setMessages(int messages) {
		_messages = messages;
	}

	public void setMessagesUnread(int messagesUnread) {
		_messagesUnread = messagesUnread;
	}

	public void setMessagesUnsent(int messagesUnsent) {
		_messagesUnsent = messagesUnsent;
	}

	public void setSnippet(String snippet) {
		_snippet = snippet;
	}

}
