/*
 * Root response returning one required oauthToken string.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountValidateResponse", namespace = "")
@XmlType (name = "externalAccountValidateResponse", namespace = "")
public class ExternalAccountValidateResponse extends Response
{
	// A null value leaves the element out when marshalled, and a document without it unmarshals
	// with the field still null despite required = true.
	private String _oauthToken;
	
	@XmlElement (name = "oauthToken", namespace = "", required = true)
	public String getOauthToken()
	{
		return _oauthToken;
	}

	public void setOauthToken(String oauthToken)
	{
		_oauthToken = oauthToken;
	}
}
