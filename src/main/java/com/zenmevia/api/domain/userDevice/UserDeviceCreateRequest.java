/*
 * JAXB request body describing a device: capability flags, a force flag, MMS and message-history
 * limits, the os code and push registration data. Each property is exposed through an annotated
 * getter with a matching setter, and JAXB uses these pairs to read and write the XML elements. The
 * five required primitives (the three capability flags, force and os) fall back to false or 0 when
 * their elements are absent. The boxed maxMmsSize and the two strings can stay null.
 */
package com.zenmevia.api.domain.userDevice;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeviceCreateRequest", namespace = "")
@XmlType(name = "userDeviceCreateRequest", namespace = "")
public class UserDeviceCreateRequest extends AuthRequest {

	private boolean _canInitiateCall;
	private boolean _canReceiveCall;
	private boolean _canSendSms;
	private boolean _force;
	/**
	 * Boxed Integer, so a missing maxMmsSize stays null and is left out of marshalled XML, unlike
	 * the int fields.
	 */
	private Integer _maxMmsSize;
	/**
	 * Optional in the schema but a primitive, so an omitted messageHistoryLimit element reads back
	 * as 0 rather than null.
	 */
	private int _messageHistoryLimit;
	private int _os;
	private String _pushConfig;
	/**
	 * Not required here, unlike the same property in the client-get request.
	 */
	private String _pushRegistrationId;

	@XmlElement(name = "canInitiateCall", namespace = "", required = true)
	public boolean getCanInitiateCall() {
		return _canInitiateCall;
	}

	@XmlElement(name = "canReceiveCall", namespace = "", required = true)
	public boolean getCanReceiveCall() {
		return _canReceiveCall;
	}

	@XmlElement(name = "canSendSms", namespace = "", required = true)
	public boolean getCanSendSms() {
		return _canSendSms;
	}

	@XmlElement(name = "force", namespace = "", required = true)
	public boolean getForce() {
		return _force;
	}

	@XmlElement(name = "maxMmsSize", namespace = "")
	public Integer getMaxMmsSize() {
		return _maxMmsSize;
	}

	@XmlElement(name = "messageHistoryLimit", namespace = "")
	public int getMessageHistoryLimit() {
		return _messageHistoryLimit;
	}

	@XmlElement(name = "os", namespace = "", required = true)
	public int getOs() {
		return _os;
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

	public void setCanSendSms(boolean canSendSms) {
		_canSendSms = canSendSms;
	}

	public void setForce(boolean force) {
		_force = force;
	}

	public void setMaxMmsSize(Integer maxMmsSize) {
		_maxMmsSize = maxMmsSize;
	}

	public void setMessageHistoryLimit(int messageHistoryLimit) {
		_messageHistoryLimit = messageHistoryLimit;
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
