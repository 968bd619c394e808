/*
 * Holds an msisdn, its msisdnVerifyPin and a password under the userCreateRequest root. Unlike
 * most requests here, it extends Request and not AuthRequest.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userCreateRequest", namespace = "")
@XmlType(name = "userCreateRequest", namespace = "")
public class UserCreateRequest extends Request {
	/**
	 * A long cannot keep leading zeros or a plus sign, so only the digits of the number survive;
	 * it is written as an xs:long element, and an unset value goes out as 0.
	 */
	private long _msisdn;
	/**
	 * Being an int, a pin loses any leading zeros: 0123 is stored and sent as 123.
	 */
	private int _msisdnVerifyPin;
	private String _password;

	@XmlElement(name = "msisdn", namespace = "", required = true)
	public long getMsisdn() {
		return _msisdn;
	}

	@XmlElement(name = "msisdnVerifyPin", namespace = "", required = true)
	public int getMsisdnVerifyPin() {
		return _msisdnVerifyPin;
	}

	@XmlElement(name = "password", namespace = "", required = true)
	public String getPassword() {
		return _password;
	}

	public void setMsisdn(long msisdn) {
		_msisdn = msisdn;
	}

	public void setMsisdnVerifyPin(int msisdnVerifyPin) {
		_msisdnVerifyPin = msisdnVerifyPin;
	}

	public void setPassword(String password) {
		_password = password;
	}
}
