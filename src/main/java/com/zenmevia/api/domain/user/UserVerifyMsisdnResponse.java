/*
 * Empty JAXB root element userVerifyMsisdnResponse declaring no fields, so it marshals only what
 * Response contributes.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userVerifyMsisdnResponse", namespace="")
@XmlType(name="userVerifyMsisdnResponse", namespace="")
public class UserVerifyMsisdnResponse extends Response {
	public UserVerifyMsisdnResponse(){}
}
