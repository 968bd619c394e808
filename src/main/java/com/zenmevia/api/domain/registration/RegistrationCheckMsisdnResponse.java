/*
 * Response type mapped to the root element registrationCheckMsisdnResponse; it declares no members
 * of its own and only extends Response.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationCheckMsisdnResponse", namespace = "")
@XmlType(name = "registrationCheckMsisdnResponse", namespace = "")
public class RegistrationCheckMsisdnResponse extends Response
{
}
