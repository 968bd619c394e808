/*
 * Pairs a message id with a single recipient; having no root element, it appears only as an entry
 * of SmsSendResponse's smsSendAcks array.
 */
package com.zenmevia.api.domain.sms;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SmsSendAck).
 * 
 */
@XmlType(name = "smsSendAck", namespace = "")
public class SmsSendAck implements Serializable {
	private int _messageId; // required

	/**
	 * A long, the same type as the entries of SmsSendRequest's recipients array, so values wider
	 * than an int fit.
	 */
	private long _recipient; // required

	public SmsSendAck() {
	}

	@XmlElement(name = "messageId", namespace = "", required = true)
	public int getMessageId() {
		return _messageId;
	}

	@XmlElement(name = "recipient", namespace = "", required = true)
	public long getRecipient() {
		return _recipient;
	}

	public void setMessageId(int messageId) {
		_messageId = messageId;
	}

	public void setRecipient(long recipient) {
		_recipient = recipient;
	}
}
