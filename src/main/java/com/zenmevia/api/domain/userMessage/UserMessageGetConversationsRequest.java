/*
 * JAXB root element userMessageGetConversationsRequest with no properties of its own, so it
 * carries only what AuthRequest defines.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageGetConversationsRequest", namespace = "")
@XmlType(name = "userMessageGetConversationsRequest", namespace = "")
public class UserMessageGetConversationsRequest extends AuthRequest {

}
