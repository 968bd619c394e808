/*
 * Asks for the smsRouting that applies to one msisdn, under the userGetSmsRoutingRequest root with
 * the inherited AuthRequest elements.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userGetSmsRoutingRequest", namespace = "")
@XmlType(name = "userGetSmsRoutingRequest", namespace = "")
public class UserGetSmsRoutingRequest extends AuthRequest {
	/**
	 * msisdn is required in the schema, but as a primitive long an unset value is still sent as 0.
	 */
	private long _msisdn;
	/**
	 * preferSaved is optional, and it reads as false when the element is left out.
	 */
	private boolean _preferSaved;

	@XmlElement(name = "msisdn", namespace = "", required = true)
	public long getMsisdn() {
		return _msisdn;
	}

	@XmlElement(name = "preferSaved", namespace = "")
	public boolean getPreferSaved() {
		return _preferSaved;
	}

	public void setMsisdn(long msisdn) {
		_msisdn = msisdn;
	}

	public void setPreferSaved(boolean preferSaved) {
		_preferSaved = preferSaved;
	}
}
