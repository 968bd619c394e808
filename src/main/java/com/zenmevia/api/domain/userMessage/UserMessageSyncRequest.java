/*
 * Root request element for a sync exchange from one device: the device id, outgoing
 * UserMessageSync changes, UserMessageSyncAck entries, and flags and a limit that shape the
 * exchange, alongside AuthRequest's fields. Only deviceId is required, and the arrays and Boolean
 * flags may be null, in which case their elements are omitted.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageSyncRequest", namespace = "")
@XmlType(name = "userMessageSyncRequest", namespace = "")
public class UserMessageSyncRequest extends AuthRequest
{
	private int _deviceId;
	/**
	 * Both arrays are stored and returned by reference, without copying.
	 */
	private UserMessageSyncAck[] _syncAcks;
	/**
	 * syncInitial and syncUnreliable are Boolean, so an absent value stays null, and reading code
	 * must check for null before unboxing or a NullPointerException follows.
	 */
	private Boolean _syncInitial;
	/**
	 * syncLimit is a primitive int, so an omitted element leaves 0.
	 */
	private int _syncLimit;
	private Boolean _syncUnreliable;
	private UserMessageSync[] _syncs;

	@XmlElement(name = "deviceId", namespace = "", required = true)
	public int getDeviceId()
	{
	    return this._deviceId; 
	}
	
	@XmlElement(name = "syncAcks", namespace = "")
	public UserMessageSyncAck[] getSyncAcks()
	{
	    return this._syncAcks; 
	}

	@XmlElement(name = "syncInitial", namespace = "")
	public Boolean getSyncInitial()
	{
	    return this._syncInitial; 
	}

	@XmlElement(name = "syncLimit", namespace = "")
	public int getSyncLimit()
	{
	    return this._syncLimit; 
	}
 	
	@XmlElement(name = "syncUnreliable", namespace = "")
	public Boolean getSyncUnreliable()
	{
	    return this._syncUnreliable; 
	}

	@XmlElement(name = "syncs", namespace = "")
	public UserMessageSync[] getSyncs()
	{
	    return this._syncs; 
	}
	
	public void setDeviceId(int deviceId)
	{
		this._deviceId = deviceId;	
	}

	public void setSyncAcks(UserMessageSyncAck[] syncAcks)
	{
		this._syncAcks = syncAcks;	
	}

	public void setSyncInitial(Boolean syncInitial)
	{
		this._syncInitial = syncInitial;	
	}

	public void setSyncLimit(int syncLimit)
	{
		this._syncLimit = syncLimit;	
	}
	
	public void setSyncUnreliable(Boolean syncUnreliable)
	{
		this._syncUnreliable = syncUnreliable;	
	}
	
	public void setSyncs(UserMessageSync[] syncs)
	{
		this._syncs = syncs;	
	}
}
