/*
 * Empty JAXB root element userCallDeleteListResponse. It adds no fields to what Response carries.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallDeleteListResponse", namespace="")
@XmlType(name="userCallDeleteListResponse", namespace="")
public class UserCallDeleteListResponse extends Response {
	public UserCallDeleteListResponse(){}
}
