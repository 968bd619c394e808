/*
 * JAXB response body returning one deviceId element, which is not marked required; because the
 * field is a primitive int, an unset id marshals as 0 rather than being left out.
 */
package com.zenmevia.api.domain.userDevice;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeviceClientGetResponse", namespace = "")
@XmlType(name = "userDeviceClientGetResponse", namespace = "")
public class UserDeviceClientGetResponse extends Response {

	private int _deviceId;

	@XmlElement(name = "deviceId", namespace = "")
	public int getDeviceId() {
		return _deviceId;
	}

	public void setDeviceId(int deviceId) {
		_deviceId = deviceId;
	}

}
