/*
 * Describes one change to a message during synchronisation, as a nested type carried in the syncs
 * arrays of UserMessageSyncRequest and UserMessageSyncResponse. Only deviceMessageId, messageId
 * and operation are required and held as primitives. Every other property uses a boxed type or a
 * reference, so it can stay null, and JAXB then leaves its element out. A record can therefore
 * carry any subset of the message properties that UserMessageMessage always fills.
 */
package com.zenmevia.api.domain.userMessage;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "userMessageSync", namespace = "")
public class UserMessageSync implements Serializable
{
	private String _address;
	private Date _dateSent;
	private Date _dateStatus;
	/**
	 * deviceMessageId, messageId and operation are the same three fields that UserMessageSyncAck
	 * carries.
	 */
	private int _deviceMessageId;
	/**
	 * Boxed Boolean and Integer fields differ from the primitives in UserMessageMessage: here null
	 * marks an absent element, whereas there an absent element reads as false or 0.
	 */
	private Boolean _incoming;
	private Boolean _locked;
	private String _message;
	private int _messageId;
	/**
	 * operation is a required int code whose values are not defined in this class.
	 */
	private int _operation;
	private Integer _origin;
	private Boolean _read;
	private Integer _status;

	@XmlElement(name = "address", namespace = "")
	public String getAddress()
	{
		return this._address;
	}
	
	@XmlElement(name = "dateSent", namespace = "")
	public Date getDateSent()
	{
		return this._dateSent;
	}
	
	@XmlElement(name = "dateStatus", namespace = "")
	public Date getDateStatus()
	{
		return this._dateStatus;
	}

	/**
	 * Required and primitive, so a record unmarshalled without this element reads 0.
	 */
	@XmlElement(name = "deviceMessageId", namespace = "", required = true)
	public int getDeviceMessageId()
	{
		return this._deviceMessageId;
	}
	
	@XmlElement(name = "incoming", namespace = "")
	public Boolean getIncoming()
	{
		return this._incoming;
	}

	@XmlElement(name = "locked", namespace = "")
	public Boolean getLocked()
	{
		return this._locked;
	}

	@XmlElement(name = "message", namespace = "")
	public String getMessage()
	{
		return this._message;
	}

	@XmlElement(name = "messageId", namespace = "", required = true)
	public int getMessageId()
	{
		return this._messageId;
	}

	@XmlElement(name = "operation", namespace = "", required = true)
	public int getOperation()
	{
		return this._operation;
	}
		
	@XmlElement(name = "origin", namespace = "")
	public Integer getOrigin()
	{
		return this._origin;
	}
	
	@XmlElement(name = "read", namespace = "")
	public Boolean getRead()
	{
		return this._read;
	}
	
	@XmlElement(name = "status", namespace = "")
	public Integer getStatus()
	{
		return this._status;
	}
	
	public void setAddress(String address)
    {
    	this._address = address;
    }
    
    public void setDateSent(Date dateSent)
    {
    	this._dateSent = dateSent;
    }

    public void setDateStatus(Date dateStatus)
    {
    	this._dateStatus = dateStatus;
    }
    
    public void setDeviceMessageId(int deviceMessageId)
    {
    	this._deviceMessageId = deviceMessageId;
    }

    /**
     * Each setter stores its value as given, including null for the boxed and reference types.
     */
    public void setIncoming(Boolean incoming)
    {
    	this._incoming = incoming;
    }

    public void setLocked(Boolean locked)
    {
    	this._locked = locked;
    }

    public void setMessage(String message)
    {
    	this._message = message;
    }

    
    public void setMessageId(int messageId)
    {
    	this._messageId = messageId;
    }
    
    public void setOperation(int operation)
    {
    	this._operation = operation;
    }
    
    public void setOrigin(Integer origin)
    {
    	this._origin = origin;
    }
    
    public void setRead(Boolean read)
    {
    	this._read = read;
    }
    
    public void setStatus(Integer status)
    {
    	this._status = status;
    }
}
