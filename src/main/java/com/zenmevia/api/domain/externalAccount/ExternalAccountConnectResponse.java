/*
 * Empty root response with no elements of its own beyond what Response supplies. Its root element
 * name is what sets it apart in the XML.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountConnectResponse", namespace = "")
@XmlType (name = "externalAccountConnectResponse", namespace = "")
public class ExternalAccountConnectResponse extends Response
{
}
