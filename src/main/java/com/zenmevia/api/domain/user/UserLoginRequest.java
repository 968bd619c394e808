/*
 * Carries an msisdn and a password, plus an optional key and checkKey flag, under the
 * userLoginRequest root. Like UserCreateRequest, it extends Request and not AuthRequest.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userLoginRequest", namespace = "")
@XmlType(name = "userLoginRequest", namespace = "")
public class UserLoginRequest extends Request {
	/**
	 * checkKey and key are separate optional elements, and nothing in this class ties one to the
	 * other, so a request can set checkKey while key is still null.
	 */
	private boolean _checkKey;
	private String _key;
	private long _msisdn;
	private String _password;

	@XmlElement(name = "checkKey", namespace = "")
	public boolean getCheckKey() {
		return _checkKey;
	}

	@XmlElement(name = "key", namespace = "")
	public String getKey() {
		return _key;
	}

	@XmlElement(name = "msisdn", namespace = "", required = true)
	public long getMsisdn() {
		return _msisdn;
	}

	@XmlElement(name = "password", namespace = "", required = true)
	public String getPassword() {
		return _password;
	}

	public void setCheckKey(boolean checkKey) {
		_checkKey = checkKey;
	}

	public void setKey(String key) {
		_key = key;
	}

	public void setMsisdn(long msisdn) {
		_msisdn = msisdn;
	}

	public void setPassword(String password) {
		_password = password;
	}
}
