/*
 * Empty JAXB root element userCallReadAllRequest. It names no calls and carries only what
 * AuthRequest provides.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallReadAllRequest", namespace="")
@XmlType(name="userCallReadAllRequest", namespace="")
public class UserCallReadAllRequest extends AuthRequest {
	public UserCallReadAllRequest(){}
}
