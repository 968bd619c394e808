/*
 * JAXB response body for device creation holding a single deviceId element; the field is a
 * primitive int, so an unset id marshals as 0 rather than being omitted.
 */
package com.zenmevia.api.domain.userDevice;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeviceCreateResponse", namespace = "")
@XmlType(name = "userDeviceCreateResponse", namespace = "")
public class UserDeviceCreateResponse extends Response {

	private int _deviceId;

	@XmlElement(name = "deviceId", namespace = "")
	public int getDeviceId() {
		return _deviceId;
	}

	public void setDeviceId(int deviceId) {
		_deviceId = deviceId;
	}

}
