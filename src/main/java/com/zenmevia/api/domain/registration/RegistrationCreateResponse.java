/*
 * Response type mapped to the root element registrationCreateResponse; it declares no members and
 * only extends Response.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationCreateResponse", namespace = "")
@XmlType(name = "registrationCreateResponse", namespace = "")
public class RegistrationCreateResponse extends Response
{
}
