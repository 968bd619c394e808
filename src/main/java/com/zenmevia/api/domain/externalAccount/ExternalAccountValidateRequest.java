/*
 * Root request extending Request, with three required elements: the oauthToken and oauthVerifier
 * strings and an int type.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountValidateRequest", namespace = "")
@XmlType (name = "externalAccountValidateRequest", namespace = "")
public class ExternalAccountValidateRequest extends Request
{
	private String _oauthToken;
	// Both strings are passed through as given; a null one is dropped from the XML rather than
	// sent empty.
	private String _oauthVerifier;
	// The int type has no null state, so an unset or absent value is 0.
	private int _type;
	
	@XmlElement (name = "oauthToken", namespace = "", required = true)
	public String getOauthToken()
	{
		return _oauthToken;
	}

	@XmlElement (name = "oauthVerifier", namespace = "", required = true)
	public String getOauthVerifier()
	{
		return _oauthVerifier;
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

	public void setOauthVerifier(String oauthVerifier)
	{
		_oauthVerifier = oauthVerifier;
	}

	public void setType(int type)
	{
		_type = type;
	}
}
