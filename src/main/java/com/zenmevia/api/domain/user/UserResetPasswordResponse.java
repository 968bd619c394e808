/*
 * Empty JAXB root element userResetPasswordResponse. It adds no fields, so everything it carries
 * comes from Response.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userResetPasswordResponse", namespace="")
@XmlType(name="userResetPasswordResponse", namespace="")
public class UserResetPasswordResponse extends Response {
	public UserResetPasswordResponse(){}
}
