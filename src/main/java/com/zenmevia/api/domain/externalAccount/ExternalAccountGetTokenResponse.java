/*
 * Root response returning one required accessToken string.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountGetTokenResponse", namespace = "")
@XmlType (name = "externalAccountGetTokenResponse", namespace = "")
public class ExternalAccountGetTokenResponse extends Response
{
	// If left null, the element is omitted on marshal even though the schema marks it required, so
	// readers may find it absent.
	private String _accessToken;
	
	@XmlElement (name = "accessToken", namespace = "", required = true)
	public String getAccessToken()
	{
		return _accessToken;
	}

	public void setAccessToken(String accessToken)
	{
		_accessToken = accessToken;
	}
}
