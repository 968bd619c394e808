/*
 * Empty JAXB root element userDeviceUpdateResponse with no properties beyond those it gets from
 * Response.
 */
package com.zenmevia.api.domain.userDevice;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeviceUpdateResponse", namespace = "")
@XmlType(name = "userDeviceUpdateResponse", namespace = "")
public class UserDeviceUpdateResponse extends Response {

}
