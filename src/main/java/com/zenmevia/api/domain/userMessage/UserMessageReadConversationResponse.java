/*
 * Root response element that has no fields of its own, so its XML holds only what the Response
 * base class contributes.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageReadConversationResponse", namespace = "")
@XmlType(name = "userMessageReadConversationResponse", namespace = "")
public class UserMessageReadConversationResponse extends Response
{
}
