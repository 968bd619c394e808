/*
 * Root element for the reply to an add call; it declares no fields beyond those inherited from
 * Response.
 */
package com.zenmevia.api.domain.proUser;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "proUserAddResponse", namespace = "")
@XmlType(name = "proUserAddResponse", namespace = "")
public class ProUserAddResponse extends Response {

}
