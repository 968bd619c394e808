/*
 * Response type mapped to the root element remoteSmsCancelResponse; it declares no members of its
 * own.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsCancelResponse", namespace = "")
@XmlType(name = "remoteSmsCancelResponse", namespace = "")
public class RemoteSmsCancelResponse extends Response
{
}
