/*
 * Root response element returning two optional arrays, UserMessageSync changes and
 * UserMessageSyncAck entries, using the same element names and types as UserMessageSyncRequest.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageSyncResponse", namespace = "")
@XmlType(name = "userMessageSyncResponse", namespace = "")
public class UserMessageSyncResponse extends Response
{
	/**
	 * Either array may be null, and its elements are then left out of the XML, so readers must
	 * handle null as well as an empty array.
	 */
	private UserMessageSyncAck[] _syncAcks;
	private UserMessageSync[] _syncs;

	@XmlElement(name = "syncAcks", namespace = "")
	public UserMessageSyncAck[] getSyncAcks()
	{
	    return this._syncAcks; 
	}

	@XmlElement(name = "syncs", namespace = "")
	public UserMessageSync[] getSyncs()
	{
	    return this._syncs; 
	}
	
	public void setSyncAcks(UserMessageSyncAck[] syncAcks)
	{
		this._syncAcks = syncAcks;	
	}
	
	public void setSyncs(UserMessageSync[] syncs)
	{
		this._syncs = syncs;	
	}

}
