/*
 * JAXB-bound request extending AuthRequest that pairs a msisdn with an smsRouting code. Both are
 * required elements, read and written through the annotated getters and plain setters.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSetSmsRoutingRequest", namespace="")
@XmlType(name="userSetSmsRoutingRequest", namespace="")
public class UserSetSmsRoutingRequest extends AuthRequest {
	private long _msisdn;
	/**
	 * This is the same int smsRouting element as in UserSetSettingRequest; its codes are not
	 * defined in these classes.
	 */
	private int _smsRouting;

	public UserSetSmsRoutingRequest(){}

    @XmlElement(name="msisdn", namespace="", required=true)
	public long getMsisdn(){
		return _msisdn;
	}

    @XmlElement(name="smsRouting", namespace="", required=true)
	public int getSmsRouting(){
		return _smsRouting;
	}

	public void setMsisdn(long msisdn){
		_msisdn = msisdn;
	}

	public void setSmsRouting(int smsRouting){
		_smsRouting = smsRouting;
	}
}
