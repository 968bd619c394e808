/*
 * Reports a sent group message with its messageId and dateSent, both marked required, under
 * groupSendMessageResponse.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.Response;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupSendMessageResponse", namespace = "")
@XmlType(name = "groupSendMessageResponse", namespace = "")
public class GroupSendMessageResponse extends Response
{
	public GroupSendMessageResponse()
	{
		super();
	}

	@XmlElement(name = "dateSent", namespace = "", required = true)
	public Date getDateSent()
	{
		return _dateSent;
	}

	@XmlElement(name = "messageId", namespace = "", required = true)
	public int getMessageId()
	{
		return _messageId;
	}

	public void setDateSent(Date dateSent)
	{
		_dateSent = dateSent;
	}

	public void setMessageId(int messageId)
	{
		_messageId = messageId;
	}

	/**
	 * dateSent stays null, and its element is omitted, until setDateSent is called, while
	 * messageId reads 0 until setMessageId is called.
	 */
	private Date _dateSent;
	private int _messageId;
}
