/*
 * An empty response for feedbackSendResponse that adds no elements, so its XML carries only what
 * it inherits from Response.
 */
package com.zenmevia.api.domain.feedback;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "feedbackSendResponse", namespace = "")
@XmlType(name = "feedbackSendResponse", namespace = "")
public class FeedbackSendResponse
	extends Response
{
	public FeedbackSendResponse()
	{
		super();
	}
}
