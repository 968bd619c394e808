/*
 * Empty JAXB root element userSetSettingResponse that adds no fields of its own beyond those of
 * Response.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSetSettingResponse", namespace="")
@XmlType(name="userSetSettingResponse", namespace="")
public class UserSetSettingResponse extends Response {
	public UserSetSettingResponse(){}
}
