/*
 * Empty JAXB root element userMessageDeleteResponse, adding no properties to those inherited from
 * Response.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageDeleteResponse", namespace = "")
@XmlType(name = "userMessageDeleteResponse", namespace = "")
public class UserMessageDeleteResponse extends Response {

}
