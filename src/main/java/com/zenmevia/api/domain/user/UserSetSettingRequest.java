/*
 * JAXB-bound request extending AuthRequest with four settings, all marked required: two a2a flags,
 * a signature string and an smsRouting code. Each is bound through its annotated getter and
 * matching setter.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSetSettingRequest", namespace="")
@XmlType(name="userSetSettingRequest", namespace="")
public class UserSetSettingRequest extends AuthRequest {
	private boolean _a2aReceiveEnabled;
	private boolean _a2aSendEnabled;
	private String _signature;
	private int _smsRouting;

	/**
	 * JAXB calls this no-arg constructor before filling the properties on unmarshal.
	 */
	public UserSetSettingRequest(){}

    @XmlElement(name="a2aReceiveEnabled", namespace="", required=true)
	public boolean getA2aReceiveEnabled(){
		return _a2aReceiveEnabled;
	}

    @XmlElement(name="a2aSendEnabled", namespace="", required=true)
	public boolean getA2aSendEnabled(){
		return _a2aSendEnabled;
	}

    /**
     * Signature is the only setting that can be null. required=true is not enforced without schema
     * validation, so the boolean and int settings fall back to false or 0 when their element is
     * absent.
     */
    @XmlElement(name="signature", namespace="", required=true)
	public String getSignature(){
		return _signature;
	}

    @XmlElement(name="smsRouting", namespace="", required=true)
	public int getSmsRouting(){
		return _smsRouting;
	}

	public void setA2aReceiveEnabled(boolean a2aReceiveEnabled){
		_a2aReceiveEnabled = a2aReceiveEnabled;
	}

	public void setA2aSendEnabled(boolean a2aSendEnabled){
		_a2aSendEnabled = a2aSendEnabled;
	}

	public void setSignature(String signature){
		_signature = signature;
	}

	public void setSmsRouting(int smsRouting){
		_smsRouting = smsRouting;
	}
}
