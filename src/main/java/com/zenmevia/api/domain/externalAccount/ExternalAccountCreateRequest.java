/*
 * Root request extending Request rather than AuthRequest. It has a required oauthToken and type,
 * and an optional countryCode and refreshToken.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountCreateRequest", namespace = "")
@XmlType (name = "externalAccountCreateRequest", namespace = "")
public class ExternalAccountCreateRequest extends Request
{
	// countryCode is an optional string; when null, it is left out of the XML.
	private String _countryCode;
	private String _oauthToken;
	private String _refreshToken;
	// The required int type reads back as 0 when absent, since a primitive can't be null.
	private int _type;
	
	@XmlElement (name = "countryCode", namespace = "")
	public String getCountryCode()
	{
		return _countryCode;
	}

	// required = true marks the schema element as mandatory, but a null value is still marshalled
	// by leaving the element out.
	@XmlElement (name = "oauthToken", namespace = "", required = true)
	public String getOauthToken()
	{
		return _oauthToken;
	}

	@XmlElement (name = "refreshToken", namespace = "")
	public String getRefreshToken()
	{
		return _refreshToken;
	}

	@XmlElement (name = "type", namespace = "", required = true)
	public int getType()
	{
		return _type;
	}

	public void setCountryCode(String countryCode)
	{
		_countryCode = countryCode;
	}

	public void setOauthToken(String oauthToken)
	{
		_oauthToken = oauthToken;
	}

	public void setRefreshToken(String refreshToken)
	{
		_refreshToken = refreshToken;
	}

	public void setType(int type)
	{
		_type = type;
	}
}
