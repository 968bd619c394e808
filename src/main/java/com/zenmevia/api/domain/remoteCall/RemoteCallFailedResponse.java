/*
 * Response type mapped to the root element remoteCallFailedResponse; it declares no members of its
 * own.
 */
package com.zenmevia.api.domain.remoteCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteCallFailedResponse", namespace = "")
@XmlType(name = "remoteCallFailedResponse", namespace = "")
public class RemoteCallFailedResponse extends Response
{
}
