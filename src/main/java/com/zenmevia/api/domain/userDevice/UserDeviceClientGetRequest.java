/*
 * JAXB request body carrying a device's os code plus push registration details, bound through
 * annotated getters, with os and pushRegistrationId marked required and pushConfig optional.
 */
package com.zenmevia.api.domain.userDevice;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeviceClientGetRequest", namespace = "")
@XmlType(name = "userDeviceClientGetRequest", namespace = "")
public class UserDeviceClientGetRequest extends AuthRequest {

	/**
	 * An absent os element unmarshals as 0, which cannot be told apart from an explicit 0.
	 */
	private int _os;
	/**
	 * Optional, so it stays null when the pushConfig element is missing, and JAXB then leaves it
	 * out when marshalling.
	 */
	private String _pushConfig;
	private String _pushRegistrationId;

	@XmlElement(name = "os", namespace = "", required = true)
	public int getOs() {
		return _os;
	}

	@XmlElement(name = "pushConfig", namespace = "")
	public String getPushConfig() {
		return _pushConfig;
	}

	@XmlElement(name = "pushRegistrationId", namespace = "", required = true)
	public String getPushRegistrationId() {
		return _pushRegistrationId;
	}

	public void setOs(int os) {
		_os = os;
	}

	public void setPushConfig(String pushConfig) {
		_pushConfig = pushConfig;
	}

	public void setPushRegistrationId(String pushRegistrationId) {
		_pushRegistrationId = pushRegistrationId;
	}

}
