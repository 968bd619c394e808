/*
 * Root response element that confirms a send by returning the messageId and dateSent values set on
 * it.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageSendResponse", namespace = "")
@XmlType(name = "userMessageSendResponse", namespace = "")
public class UserMessageSendResponse extends Response
{
	/**
	 * Both elements are required in the schema, yet dateSent may still hold null, while messageId
	 * reads as 0 until it is set.
	 */
	private Date _dateSent;
	private int _messageId;

	@XmlElement(name = "dateSent", namespace = "", required = true)
	public Date getDateSent()
	{
	    return this._dateSent; 
	}

	@XmlElement(name = "messageId", namespace = "", required = true)
	public int getMessageId()
	{
	    return this._messageId; 
	}

	public void setDateSent(Date dateSent)
	{
		this._dateSent = dateSent;	
	}

	public void setMessageId(int messageId)
	{
		this._messageId = messageId;	
	}


}
