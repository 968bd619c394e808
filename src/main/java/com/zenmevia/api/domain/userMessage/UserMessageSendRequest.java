/*
 * Root request element for sending one message: required text and a recipient id, plus an optional
 * dateSendOn, deviceId and instantOnly flag, alongside AuthRequest's fields.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageSendRequest", namespace = "")
@XmlType(name = "userMessageSendRequest", namespace = "")
public class UserMessageSendRequest extends AuthRequest
{
	/**
	 * dateSendOn is the only field that can be null, while the int and boolean fields fall back to
	 * 0 and false when their elements are absent.
	 */
	private Date _dateSendOn;
	private int _deviceId;
	private boolean _instantOnly;
	private String _message;
	/**
	 * recipient is a long, wider than the int message ids used elsewhere in this package.
	 */
	private long _recipient;

	@XmlElement(name = "dateSendOn", namespace = "")
	public Date getDateSendOn()
	{
	    return this._dateSendOn; 
	}

	@XmlElement(name = "deviceId", namespace = "")
	public int getDeviceId()
	{
	    return this._deviceId; 
	}

	@XmlElement(name = "instantOnly", namespace = "")
	public boolean getInstantOnly()
	{
	    return this._instantOnly; 
	}

	@XmlElement(name = "message", namespace = "", required = true)
	public String getMessage()
	{
	    return this._message; 
	}
	  
	@XmlElement(name = "recipient", namespace = "", required = true)
	public long getRecipient()
	{
	    return this._recipient; 
	}
 	
	public void setDateSendOn(Date dateSendOn)
	{
		this._dateSendOn = dateSendOn;	
	}

	public void setDeviceId(int deviceId)
	{
		this._deviceId = deviceId;	
	}

	public void setInstantOnly(boolean instantOnly)
	{
		this._instantOnly = instantOnly;	
	}

	public void setMessage(String message)
	{
		this._message = message;	
	}
	  
	public void setRecipient(long recipient)
	{
		this._recipient = recipient;	
	}

}
