/*
 * JAXB request body that names a device by deviceId and carries call capability flags, an MMS size
 * limit and push settings. Its three primitives are marked required and default to false or 0 when
 * absent. maxMmsSize, pushConfig and pushRegistrationId may be null. Unlike the create request, it
 * has no canSendSms, force, os or message-history properties.
 */
package com.zenmevia.api.domain.userDevice;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeviceUpdateRequest", namespace = "")
@XmlType(name = "userDeviceUpdateRequest", namespace = "")
public class UserDeviceUpdateRequest extends AuthRequest {

	private boolean _canInitiateCall;
	private boolean _canReceiveCall;
	private int _deviceId;
	/**
	 * Integer rather than int, so null marks maxMmsSize as absent and JAXB leaves the element out.
	 */
	private Integer _maxMmsSize;
	private String _pushConfig;
	private String _pushRegistrationId;

	@XmlElement(name = "canInitiateCall", namespace = "", required = true)
	public boolean getCanInitiateCall() {
		return _canInitiateCall;
	}

	@XmlElement(name = "canReceiveCall", namespace = "", required = true)
	public boolean getCanReceiveCall() {
		return _canReceiveCall;
	}

	@XmlElement(name = "deviceId", namespace = "", required = true)
	public int getDeviceId() {
		return _deviceId;
	}

	@XmlElement(name = "maxMmsSize", namespace = "")
	public Integer getMaxMmsSize() {
		return _maxMmsSize;
	}

	@XmlElement(name = "pushConfig", namespace = "")
	public String getPushConfig() {
		return _pushConfig;
	}

	@XmlElement(name = "pushRegistrationId", namespace = "")
	public String getPushRegistrationId() {
		return _pushRegistrationId;
	}

	public void setCanInitiateCall(boolean canInitiateCall) {
		_canInitiateCall = canInitiateCall;
	}

	public void setCanReceiveCall(boolean canReceiveCall) {
		_canReceiveCall = canReceiveCall;
	}

	public void setDeviceId(int deviceId) {
		_deviceId = deviceId;
	}

	public void setMaxMmsSize(Integer maxMmsSize) {
		this._maxMmsSize = maxMmsSize;
	}

	public void setPushConfig(String pushConfig) {
		_pushConfig = pushConfig;
	}

	public void setPushRegistrationId(String pushRegistrationId) {
		_pushRegistrationId = pushRegistrationId;
	}

}
