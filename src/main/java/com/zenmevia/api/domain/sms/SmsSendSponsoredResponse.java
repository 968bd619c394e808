/*
 * Answers a sponsored send with no fields of its own, so its XML under smsSendSponsoredResponse
 * carries only what Response defines.
 */
package com.zenmevia.api.domain.sms;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SmsSendSponsoredResponse).
 * 
 */
@XmlRootElement(name = "smsSendSponsoredResponse", namespace = "")
@XmlType(name = "smsSendSponsoredResponse", namespace = "")
public class SmsSendSponsoredResponse extends Response {
	/**
	 * JAXB needs this no-argument constructor to instantiate the class.
	 */
	public SmsSendSponsoredResponse() {
	}
}
