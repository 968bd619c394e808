/*
 * JAXB-bound request holding a msisdn and a flashSms flag. Unlike the other user requests shown,
 * it extends Request rather than AuthRequest.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userResetPasswordRequest", namespace="")
@XmlType(name="userResetPasswordRequest", namespace="")
public class UserResetPasswordRequest extends Request {
	private boolean _flashSms;
	private long _msisdn;

	public UserResetPasswordRequest(){}

    /**
     * flashSms is not required, so a document without it leaves the primitive at false.
     */
    @XmlElement(name="flashSms", namespace="")
	public boolean getFlashSms(){
		return _flashSms;
	}

    @XmlElement(name="msisdn", namespace="", required=true)
    public long getMsisdn(){
        return _msisdn;
    }

	public void setFlashSms(boolean flashSms){
		_flashSms = flashSms;
	}

    public void setMsisdn(long msisdn){
        _msisdn = msisdn;
    }
}
