/*
 * Empty JAXB root element userDeviceClientDeleteResponse; it declares no properties of its own, so
 * everything it marshals comes from Response.
 */
package com.zenmevia.api.domain.userDevice;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeviceClientDeleteResponse", namespace = "")
@XmlType(name = "userDeviceClientDeleteResponse", namespace = "")
public class UserDeviceClientDeleteResponse extends Response {

}
