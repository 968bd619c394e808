/*
 * Root request extending Request, with a required oauthCallbackUrl string and a required int type.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountInitiateRequest", namespace = "")
@XmlType (name = "externalAccountInitiateRequest", namespace = "")
public class ExternalAccountInitiateRequest extends Request
{
	// The callback URL is held as an unparsed string; nothing here checks its form.
	private String _oauthCallbackUrl;
	// type is a primitive, so it is always marshalled, as 0 if never set.
	private int _type;
	
	@XmlElement (name = "oauthCallbackUrl", namespace = "", required = true)
	public String getOauthCallbackUrl()
	{
		return _oauthCallbackUrl;
	}

	@XmlElement (name = "type", namespace = "", required = true)
	public int getType()
	{
		return _type;
	}

	public void setOauthCallbackUrl(String oauthCallbackUrl)
	{
		_oauthCallbackUrl = oauthCallbackUrl;
	}

	public void setType(int type)
	{
		_type = type;
	}
}
