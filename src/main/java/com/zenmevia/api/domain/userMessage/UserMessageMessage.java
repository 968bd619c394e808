/*
 * Carries one stored message as a nested XML type with no root element of its own, so it is
 * marshalled only inside another element, such as the messages array of UserMessageSearchResponse.
 * Each property has an annotated getter that JAXB binds, paired with a plain setter. Every element
 * except dateStatus is marked required in the generated schema. Primitive fields mean that an
 * absent element leaves 0 or false rather than null.
 */
package com.zenmevia.api.domain.userMessage;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "userMessageMessage", namespace = "")
public class UserMessageMessage implements Serializable
{
	private String _address;
	private Date _dateSent;
	private Date _dateStatus;
	private boolean _incoming;
	private boolean _locked;
	private String _message;
	/**
	 * messageId, origin and status are plain ints whose values are not given meaning in this
	 * class, and no setter checks their range.
	 */
	private int _messageId;
	private int _origin;
	private boolean _read;
	private int _status;

	@XmlElement(name = "address", namespace = "", required = true)
	public String getAddress()
	{
		return this._address;
	}
	
	/**
	 * Returns the stored Date reference, not a copy, so a caller that changes it also changes this
	 * message.
	 */
	@XmlElement(name = "dateSent", namespace = "", required = true)
	public Date getDateSent()
	{
		return this._dateSent;
	}
	
	/**
	 * dateStatus is the only optional element here, and JAXB leaves it out of the XML when the
	 * field is null.
	 */
	@XmlElement(name = "dateStatus", namespace = "")
	public Date getDateStatus()
	{
		return this._dateStatus;
	}
	
	@XmlElement(name = "incoming", namespace = "", required = true)
	public boolean getIncoming()
	{
		// incoming, locked and read are primitives, so they cannot be null and read as false until
		// set.
		return this._incoming;
	}
	
	@XmlElement(name = "locked", namespace = "", required = true)
	public boolean getLocked()
	{
		return this._locked;
	}
	
	@XmlElement(name = "message", namespace = "", required = true)
	public String getMessage()
	{
		return this._message;
	}

	@XmlElement(name = "messageId", namespace = "", required = true)
	public int getMessageId()
	{
		return this._messageId;
	}

	@XmlElement(name = "origin", namespace = "", required = true)
	public int getOrigin()
	{
		return this._origin;
	}
	
	@XmlElement(name = "read", namespace = "", required = true)
	public boolean getRead()
	{
		return this._read;
	}
	
	@XmlElement(name = "status", namespace = "", required = true)
	public int getStatus()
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
    
    public void setIncoming(boolean incoming)
    {
    	this._incoming = incoming;
    }
    
    public void setLocked(boolean locked)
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

    public void setOrigin(int origin)
    {
    	this._origin = origin;
    }
  
    public void setRead(boolean read)
    {
    	this._read = read;
    }
    
    public void setStatus(int status)
    {
    	this._status = status;
    }
  
}
