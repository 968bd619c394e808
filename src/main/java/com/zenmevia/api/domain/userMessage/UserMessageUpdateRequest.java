/*
 * Root request element that targets one message by its required messageId, with optional locked
 * and read values, alongside AuthRequest's fields.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageUpdateRequest", namespace = "")
@XmlType(name = "userMessageUpdateRequest", namespace = "")
public class UserMessageUpdateRequest extends AuthRequest
{
	/**
	 * locked and read are Boolean, so null can stand for an absent element, unlike messageId,
	 * which reads as 0 when omitted.
	 */
	private Boolean _locked;
	private int _messageId;
	private Boolean _read;

	@XmlElement(name = "locked", namespace = "")
	public Boolean getLocked()
	{
	    return this._locked; 
	}

	@XmlElement(name = "messageId", namespace = "", required = true)
	public int getMessageId()
	{
	    return this._messageId; 
	}
 	
	@XmlElement(name = "read", namespace = "")
	public Boolean getRead()
	{
	    return this._read; 
	}

	public void setLocked(Boolean locked)
	{
		this._locked = locked;	
	}

	public void setMessageId(int messageId)
	{
		this._messageId = messageId;	
	}
	
	public void setRead(Boolean read)
	{
		this._read = read;	
	}


}
