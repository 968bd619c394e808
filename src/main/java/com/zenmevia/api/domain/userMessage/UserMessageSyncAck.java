/*
 * Nested type pairing a deviceMessageId and a messageId with an operation code, carried in the
 * syncAcks arrays of UserMessageSyncRequest and UserMessageSyncResponse.
 */
package com.zenmevia.api.domain.userMessage;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "userMessageSyncAck", namespace = "")
public class UserMessageSyncAck implements Serializable
{
	/**
	 * All three fields are required primitives, so none of them can be null, and each reads as 0
	 * until it is set or unmarshalled.
	 */
	private int _deviceMessageId;
	private int _messageId;
	private int _operation;

	@XmlElement(name = "deviceMessageId", namespace = "", required = true)
	public int getDeviceMessageId()
	{
	    return this._deviceMessageId; 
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
	
	public void setDeviceMessageId(int deviceMessageId)
	{
		this._deviceMessageId = deviceMessageId;	
	}

	public void setMessageId(int messageId)
	{
		this._messageId = messageId;	
	}

	public void setOperation(int operation)
	{
		this._operation = operation;	
	}


}
