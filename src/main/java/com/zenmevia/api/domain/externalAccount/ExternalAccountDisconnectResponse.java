/*
 * Empty root response that contributes no elements, so only its root name and whatever Response
 * defines reach the XML.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountDisconnectResponse", namespace = "")
@XmlType (name = "externalAccountDisconnectResponse", namespace = "")
public class ExternalAccountDisconnectResponse extends Response
{
}
