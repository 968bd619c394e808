/*
 * Empty JAXB root element userSetSmsRoutingResponse. It declares no fields, so any content it
 * carries is inherited from Response.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSetSmsRoutingResponse", namespace="")
@XmlType(name="userSetSmsRoutingResponse", namespace="")
public class UserSetSmsRoutingResponse extends Response {
	public UserSetSmsRoutingResponse(){}
}
