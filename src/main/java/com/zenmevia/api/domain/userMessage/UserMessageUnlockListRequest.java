/*
 * Root request element listing message ids as a required int array, marshalled as one messageIds
 * element per entry, alongside AuthRequest's fields.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageUnlockListRequest", namespace = "")
@XmlType(name = "userMessageUnlockListRequest", namespace = "")
public class UserMessageUnlockListRequest extends AuthRequest
{
	/**
	 * The array is kept as given, and duplicates, an empty array or null are not checked here.
	 */
	private int[] _messageIds;

	@XmlElement(name = "messageIds", namespace = "", required = true)
	public int[] getMessageIds()
	{
	    return this._messageIds; 
	}

	public void setMessageIds(int[] messageIds)
	{
		this._messageIds = messageIds;	
	}

}
