/*
 * Returns the result of a login under the userLoginResponse root: an authToken string plus
 * countryCode, currencyCode, dateVerified, dialPrefix and info values. All of them are optional
 * elements, mapped on the getters and filled through plain setters.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userLoginResponse", namespace = "")
@XmlType(name = "userLoginResponse", namespace = "")
public class UserLoginResponse extends Response {
	private String _authToken;
	private String _countryCode;
	private String _currencyCode;
	/**
	 * JAXB maps java.util.Date to xs:dateTime, and the field is null when the element is absent.
	 * The getter hands back the stored mutable Date itself, so changes a caller makes to it alter
	 * this response.
	 */
	private Date _dateVerified;
	/**
	 * dialPrefix is an int, so a missing element reads as 0.
	 */
	private int _dialPrefix;
	private String _info;

	@XmlElement(name = "authToken", namespace = "")
	public String getAuthToken() {
		return _authToken;
	}

	@XmlElement(name = "countryCode", namespace = "")
	public String getCountryCode() {
		return _countryCode;
	}

	@XmlElement(name = "currencyCode", namespace = "")
	public String getCurrencyCode() {
		return _currencyCode;
	}

	@XmlElement(name = "dateVerified", namespace = "")
	public Date getDateVerified() {
		return _dateVerified;
	}

	@XmlElement(name = "dialPrefix", namespace = "")
	public int getDialPrefix() {
		return _dialPrefix;
	}

	@XmlElement(name = "info", namespace = "")
	public String getInfo() {
		return _info;
	}

	public void setAuthToken(String authToken) {
		_authToken = authToken;
	}

	public void setCountryCode(String countryCode) {
		_countryCode = countryCode;
	}

	public void setCurrencyCode(String currencyCode) {
		_currencyCode = currencyCode;
	}

	public void setDateVerified(Date dateVerified) {
		_dateVerified = dateVerified;
	}

	public void setDialPrefix(int dialPrefix) {
		_dialPrefix = dialPrefix;
	}

	public void setInfo(String info) {
		_info = info;
	}
}
