/*
 * Empty JAXB root element userMessageDeleteListResponse; all its marshalled content comes from
 * Response.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageDeleteListResponse", namespace = "")
@XmlType(name = "userMessageDeleteListResponse", namespace = "")
public class UserMessageDeleteListResponse extends Response {

}
