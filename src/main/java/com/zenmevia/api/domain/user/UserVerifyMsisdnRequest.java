/*
 * JAXB-bound request extending AuthRequest that sends a msisdn together with an int
 * msisdnVerifyPin, both required.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userVerifyMsisdnRequest", namespace="")
@XmlType(name="userVerifyMsisdnRequest", namespace="")
public class UserVerifyMsisdnRequest extends AuthRequest {
	private long _msisdn;
	/**
	 * The pin is held as an int, so leading zeros are lost; for example 0042 is stored and
	 * marshalled as 42.
	 */
	private int _msisdnVerifyPin;

	public UserVerifyMsisdnRequest(){}

    @XmlElement(name="msisdn", namespace="", required=true)
	public long getMsisdn(){
		return _msisdn;
	}

    @XmlElement(name="msisdnVerifyPin", namespace="", required=true)
	public int getMsisdnVerifyPin(){
		return _msisdnVerifyPin;
	}

	public void setMsisdn(long msisdn){
		_msisdn = msisdn;
	}

	public void setMsisdnVerifyPin(int msisdnVerifyPin){
		_msisdnVerifyPin = msisdnVerifyPin;
	}
}
