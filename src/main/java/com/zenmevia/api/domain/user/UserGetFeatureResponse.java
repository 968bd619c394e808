/*
 * Returns per-user flags and limits under the userGetFeatureResponse root: five booleans, an int
 * size limit and a regex string. Each is exposed through a getter that holds the @XmlElement
 * mapping and a setter used when unmarshalling. None of the elements is marked required, so a
 * reply that omits any of them yields false, 0 or null for that field and not an error.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userGetFeatureResponse", namespace = "")
@XmlType(name = "userGetFeatureResponse", namespace = "")
public class UserGetFeatureResponse extends Response {
	private boolean _deviceActive;
	private boolean _deviceSyncUnreliable;
	/**
	 * An absent maxMmsSize element reads as 0, and callers cannot tell that apart from a sent 0.
	 */
	private int _maxMmsSize;
	private boolean _receiveCallEnabled;
	private boolean _remoteCallEnabled;
	private boolean _remoteSmsEnabled;
	/**
	 * smsEnabledRegex is stored and passed on as raw text; nothing here compiles or checks it, so
	 * an invalid pattern fails only where some caller compiles it.
	 */
	private String _smsEnabledRegex;

	@XmlElement(name = "deviceActive", namespace = "")
	public boolean getDeviceActive() {
		return _deviceActive;
	}

	@XmlElement(name = "deviceSyncUnreliable", namespace = "")
	public boolean getDeviceSyncUnreliable() {
		return _deviceSyncUnreliable;
	}

	@XmlElement(name = "maxMmsSize", namespace = "")
	public int getMaxMmsSize() {
		return _maxMmsSize;
	}

	@XmlElement(name = "receiveCallEnabled", namespace = "")
	public boolean getReceiveCallEnabled() {
		return _receiveCallEnabled;
	}

	@XmlElement(name = "remoteCallEnabled", namespace = "")
	public boolean getRemoteCallEnabled() {
		return _remoteCallEnabled;
	}

	@XmlElement(name = "remoteSmsEnabled", namespace = "")
	public boolean getRemoteSmsEnabled() {
		return _remoteSmsEnabled;
	}

	@XmlElement(name = "smsEnabledRegex", namespace = "")
	public String getSmsEnabledRegex() {
		return _smsEnabledRegex;
	}

	public void setDeviceActive(boolean deviceActive) {
		_deviceActive = deviceActive;
	}

	public void setDeviceSyncUnreliable(boolean deviceSyncUnreliable) {
		_deviceSyncUnreliable = deviceSyncUnreliable;
	}

	public void setMaxMmsSize(int maxMmsSize) {
		_maxMmsSize = maxMmsSize;
	}

	public void setReceiveCallEnabled(boolean receiveCallEnabled) {
		_receiveCallEnabled = receiveCallEnabled;
	}

	public void setRemoteCallEnabled(boolean remoteCallEnabled) {
		_remoteCallEnabled = remoteCallEnabled;
	}

	public void setRemoteSmsEnabled(boolean remoteSmsEnabled) {
		_remoteSmsEnabled = remoteSmsEnabled;
	}

	public void setSmsEnabledRegex(String smsEnabledRegex) {
		_smsEnabledRegex = smsEnabledRegex;
	}
}
