/*
 * Authenticated root request carrying a required oauthToken and a required integer type, plus an
 * optional refreshToken.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountConnectRequest", namespace = "")
@XmlType (name = "externalAccountConnectRequest", namespace = "")
public class ExternalAccountConnectRequest extends AuthRequest
{
	private String _oauthToken;
	private String _refreshToken;
	// type is a bare int code. Nothing here restricts its range, and a missing element reads back
	// as 0.
	private int _type;
	
	@XmlElement (name = "oauthToken", namespace = "", required = true)
	public String getOauthToken()
	{
		return _oauthToken;
	}

	// Only refreshToken lacks required = true, so the schema lets it be absent; a null value
	// leaves the element out.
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
