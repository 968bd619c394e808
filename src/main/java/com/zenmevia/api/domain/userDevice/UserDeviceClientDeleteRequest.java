/*
 * JAXB-bound request body with root element userDeviceClientDeleteRequest that identifies a device
 * by its deviceId element, adding that one property to what AuthRequest carries.
 */
package com.zenmevia.api.domain.userDevice;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeviceClientDeleteRequest", namespace = "")
@XmlType(name = "userDeviceClientDeleteRequest", namespace = "")
public class UserDeviceClientDeleteRequest extends AuthRequest {

	/**
	 * Primitive int, so an absent deviceId element leaves it at 0 even though the getter marks it
	 * required.
	 */
	private int _deviceId;

	@XmlElement(name = "deviceId", namespace = "", required = true)
	public int getDeviceId() {
		return _deviceId;
	}

	public void setDeviceId(int deviceId) {
		_deviceId = deviceId;
	}

}
