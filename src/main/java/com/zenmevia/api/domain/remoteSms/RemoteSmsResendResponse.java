/*
 * Response type mapped to the root element remoteSmsResendResponse; it declares no members of its
 * own.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsResendResponse", namespace = "")
@XmlType(name = "remoteSmsResendResponse", namespace = "")
public class RemoteSmsResendResponse extends Response
{
}
