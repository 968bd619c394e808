/*
 * Root request document with two optional string elements, authToken and code. Unlike the
 * AuthRequest-based requests in this set, it extends Request and declares authToken itself.
 */
package com.zenmevia.api.domain.config;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "configGetCountriesRequest", namespace = "")
@XmlType (name = "configGetCountriesRequest", namespace = "")
public class ConfigGetCountriesRequest extends Request
{
	private String _authToken;
	// When code is null, its element is simply left out of the XML.
	private String _code;

	@XmlElement (name = "authToken", namespace = "")
	public String getAuthToken()
	{
		return _authToken;
	}

	@XmlElement (name = "code", namespace = "")
	public String getCode()
	{
		return _code;
	}

	public void setAuthToken(String authToken)
	{
		_authToken = authToken;
	}

	public void setCode(String code)
	{
		_code = code;
	}
}
