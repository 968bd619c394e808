/*
 * Root response element that returns search hits as an array of UserMessageMessage, each
 * marshalled as a repeated messages element.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageSearchResponse", namespace = "")
@XmlType(name = "userMessageSearchResponse", namespace = "")
public class UserMessageSearchResponse extends Response
{
	/**
	 * The array is stored and returned by reference, not copied, so later edits by the caller
	 * change this response.
	 */
	private UserMessageMessage[] _messages;

	@XmlElement(name = "messages", namespace = "", required = true)
	public UserMessageMessage[] getMessages()
	{
	    return this._messages; 
	}

	public void setMessages(UserMessageMessage[] messages)
	{
		this._messages = messages;	
	}

}
