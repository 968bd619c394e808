/*
 * Empty JAXB root element userCallReadAllResponse, declaring nothing beyond the fields inherited
 * from Response.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallReadAllResponse", namespace="")
@XmlType(name="userCallReadAllResponse", namespace="")
public class UserCallReadAllResponse extends Response {
	public UserCallReadAllResponse(){}
}
