/*
 * Returns settings under the userGetSettingResponse root: two a2a flags, a signature string and an
 * smsRouting code, all optional elements.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userGetSettingResponse", namespace = "")
@XmlType(name = "userGetSettingResponse", namespace = "")
public class UserGetSettingResponse extends Response {
	/**
	 * The boolean getters here use the get prefix, not is; JAXB still binds each one as a boolean
	 * property paired with its setter.
	 */
	private boolean _a2aReceiveEnabled;
	private boolean _a2aSendEnabled;
	private String _signature;
	/**
	 * smsRouting is a bare int with no named values in this code; UserGetSmsRoutingResponse
	 * returns the same kind of value, and an omitted element reads as 0.
	 */
	private int _smsRouting;

	@XmlElement(name = "a2aReceiveEnabled", namespace = "")
	public boolean getA2aReceiveEnabled() {
		return _a2aReceiveEnabled;
	}

	@XmlElement(name = "a2aSendEnabled", namespace = "")
	public boolean getA2aSendEnabled() {
		return _a2aSendEnabled;
	}

	@XmlElement(name = "signature", namespace = "")
	public String getSignature() {
		return _signature;
	}

	@XmlElement(name = "smsRouting", namespace = "")
	public int getSmsRouting() {
		return _smsRouting;
	}

	public void setA2aReceiveEnabled(boolean a2aReceiveEnabled) {
		_a2aReceiveEnabled = a2aReceiveEnabled;
	}

	public void setA2aSendEnabled(boolean a2aSendEnabled) {
		_a2aSendEnabled = a2aSendEnabled;
	}

	public void setSignature(String signature) {
		_signature = signature;
	}

	public void setSmsRouting(int smsRouting) {
		_smsRouting = smsRouting;
	}
}
