/*
 * Root request element that names one conversation by its address, sent alongside whatever fields
 * AuthRequest contributes.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageReadConversationRequest", namespace = "")
@XmlType(name = "userMessageReadConversationRequest", namespace = "")
public class UserMessageReadConversationRequest extends AuthRequest
{
	private String _address;

	/**
	 * Marked required in the schema, but setAddress stores any value, including null, without
	 * checking.
	 */
	@XmlElement(name = "address", namespace = "", required = true)
	public String getAddress()
	{
	    return this._address; 
	}

	public void setAddress(String address)
	{
		this._address = address;	
	}
}
