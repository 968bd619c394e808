/*
 * Root element for the reply to a verification call; it declares no fields of its own beyond those
 * of Response.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyCallResponse", namespace = "")
@XmlType(name = "msisdnVerifyCallResponse", namespace = "")
public class MsisdnVerifyCallResponse extends Response {

}
