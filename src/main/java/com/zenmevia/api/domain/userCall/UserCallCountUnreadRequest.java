/*
 * Empty JAXB root element userCallCountUnreadRequest. It adds no fields, so the request is just
 * what AuthRequest carries.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallCountUnreadRequest", namespace="")
@XmlType(name="userCallCountUnreadRequest", namespace="")
public class UserCallCountUnreadRequest extends AuthRequest {
	public UserCallCountUnreadRequest(){}
}
