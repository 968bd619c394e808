/*
 * Root response returning a single required oauthAuthorizeUrl string.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountInitiateResponse", namespace = "")
@XmlType (name = "externalAccountInitiateResponse", namespace = "")
public class ExternalAccountInitiateResponse extends Response
{
	// Kept as a plain string with no URL check here. A null value drops the element from the XML.
	private String _oauthAuthorizeUrl;
	
	@XmlElement (name = "oauthAuthorizeUrl", namespace = "", required = true)
	public String getOauthAuthorizeUrl()
	{
		return _oauthAuthorizeUrl;
	}

	public void setOauthAuthorizeUrl(String oauthAuthorizeUrl)
	{
		_oauthAuthorizeUrl = oauthAuthorizeUrl;
	}
}
