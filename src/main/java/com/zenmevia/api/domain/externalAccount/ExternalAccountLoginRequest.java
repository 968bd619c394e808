/*
 * Root request extending Request, with a required oauthToken and type plus an optional
 * languageCode.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountLoginRequest", namespace = "")
@XmlType (name = "externalAccountLoginRequest", namespace = "")
public class ExternalAccountLoginRequest extends Request
{
	// Optional: a null value leaves the element out, and nothing here checks its format.
	private String _languageCode;
	private String _oauthToken;
	// The int type always reaches the XML, and it is 0 when the element is absent on input.
	private int _type;
	
	@XmlElement (name = "languageCode", namespace = "")
	public String getLanguageCode()
	{
		return _languageCode;
	}

	// Like the other required elements, this only marks the schema; JAXB won't reject a document
	// that lacks it unless schema validation is on.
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

	public void setLanguageCode(String languageCode)
	{
		_languageCode = languageCode;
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
