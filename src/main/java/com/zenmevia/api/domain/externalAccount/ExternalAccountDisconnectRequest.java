/*
 * Root request extending Request, not AuthRequest, made up only of a required oauthToken and an
 * integer type.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountDisconnectRequest", namespace = "")
@XmlType (name = "externalAccountDisconnectRequest", namespace = "")
public class ExternalAccountDisconnectRequest extends Request
{
	private String _oauthToken;
	// A missing type element leaves 0, and a null oauthToken is dropped from the output despite
	// required = true.
	private int _type;
	
	@XmlElement (name = "oauthToken", namespace = "", required = true)
	public String getOauthToken()
	{
		return _oauthToken;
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

	public void setType(int type)
	{
		_type = type;
	}
}
