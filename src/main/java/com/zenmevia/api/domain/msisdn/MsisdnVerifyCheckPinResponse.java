/*
 * Root element for the reply to a pin check; it declares no fields beyond those inherited from
 * Response.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyCheckPinResponse", namespace = "")
@XmlType(name = "msisdnVerifyCheckPinResponse", namespace = "")
public class MsisdnVerifyCheckPinResponse extends Response {

}
