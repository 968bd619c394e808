/*
 * Response type mapped to the root element remoteSmsFailedResponse; it declares no members of its
 * own.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsFailedResponse", namespace = "")
@XmlType(name = "remoteSmsFailedResponse", namespace = "")
public class RemoteSmsFailedResponse extends Response
{
}
