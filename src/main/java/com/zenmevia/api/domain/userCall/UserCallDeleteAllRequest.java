/*
 * Empty JAXB root element userCallDeleteAllRequest. It takes no call ids and carries only what
 * AuthRequest provides.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallDeleteAllRequest", namespace="")
@XmlType(name="userCallDeleteAllRequest", namespace="")
public class UserCallDeleteAllRequest extends AuthRequest {
	public UserCallDeleteAllRequest(){}
}
