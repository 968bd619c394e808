/*
 * Carries a feedback submission as the root element feedbackSendRequest, with a category and a
 * message string. JAXB reads both through the getters and fills them through the setters. The
 * class extends Request rather than AuthRequest.
 */
package com.zenmevia.api.domain.feedback;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "feedbackSendRequest", namespace = "")
@XmlType(name = "feedbackSendRequest", namespace = "")
public class FeedbackSendRequest
	extends Request
{
	public FeedbackSendRequest()
	{
		super();
	}
	
	@XmlElement(name = "category", namespace = "", required = true)
	public String getCategory()
	{
		return _category;
	}
	
	@XmlElement(name = "message", namespace = "", required = true)
	public String getMessage()
	{
		return _message;
	}
	
	public void setCategory(String category)
	{
		_category = category;
	}
	
	public void setMessage(String message)
	{
		_message = message;
	}
	
	/**
	 * Both fields are null until their setters run, so an unfilled request carries no category or
	 * message.
	 */
	private String _category;
	private String _message;
}
