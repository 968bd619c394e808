/*
 * Response type mapped to the root element remoteCallControlResponse, adding no members to the
 * Response type it extends.
 */
package com.zenmevia.api.domain.remoteCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteCallControlResponse", namespace = "")
@XmlType(name = "remoteCallControlResponse", namespace = "")
public class RemoteCallControlResponse extends Response
{
}
