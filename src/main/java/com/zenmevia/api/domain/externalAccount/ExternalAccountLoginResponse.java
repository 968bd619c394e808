/*
 * Root response bundling an authToken with account details: country, currency, dial prefix, email,
 * info text, verification date and msisdn. All are bound through annotated getters and plain
 * setters. ExternalAccountCreateResponse extends this class, so any element added or renamed here
 * changes both responses.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Response;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountLoginResponse", namespace = "")
@XmlType (name = "externalAccountLoginResponse", namespace = "")
public class ExternalAccountLoginResponse extends Response
{
	private String _authToken;
	private String _countryCode;
	private String _currencyCode;
	// JAXB maps java.util.Date to xs:dateTime, and a null date leaves the element out. The same
	// Date object is stored and returned, not a copy.
	private Date _dateVerified;
	// dialPrefix is the only primitive here, so it is always written, as 0 when unset. Every other
	// field is an object that can be left out.
	private int _dialPrefix;
	private String _email;
	private String _info;
	// A boxed Long, unlike dialPrefix, so it can be null. When it is null the element is omitted,
	// even though it is the only one marked required.
	private Long _msisdn;
	
	@XmlElement (name = "authToken", namespace = "")
	public String getAuthToken()
	{
		return _authToken;
	}

	@XmlElement (name = "countryCode", namespace = "")
	public String getCountryCode()
	{
		return _countryCode;
	}

	@XmlElement (name = "currencyCode", namespace = "")
	public String getCurrencyCode()
	{
		return _currencyCode;
	}

	@XmlElement (name = "dateVerified", namespace = "")
	public Date getDateVerified()
	{
		return _dateVerified;
	}

	@XmlElement (name = "dialPrefix", namespace = "")
	public int getDialPrefix()
	{
		return _dialPrefix;
	}

	@XmlElement (name = "email", namespace = "")
	public String getEmail()
	{
		return _email;
	}

	@XmlElement (name = "info", namespace = "")
	public String getInfo()
	{
		return _info;
	}

	@XmlElement (name = "msisdn", namespace = "", required = true)
	public Long getMsisdn()
	{
		return _msisdn;
	}

	public void setAuthToken(String authToken)
	{
		_authToken = authToken;
	}

	public void setCountryCode(String countryCode)
	{
		_countryCode = countryCode;
	}

	public void setCurrencyCode(String currencyCode)
	{
		_currencyCode = currencyCode;
	}

	public void setDateVerified(Date dateVerified)
	{
		_dateVerified = dateVerified;
	}

	public void setDialPrefix(int dialPrefix)
	{
		_dialPrefix = dialPrefix;
	}

	public void setEmail(String email)
	{
		_email = email;
	}

	public void setInfo(String info)
	{
		_info = info;
	}

	public void setMsisdn(Long msisdn)
	{
		_msisdn = msisdn;
	}
}
