/*
 * Authenticated root request that selects an external account kind by its required int type.
 */
package com.zenmevia.api.domain.externalAccount;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountGetTokenRequest", namespace = "")
@XmlType (name = "externalAccountGetTokenRequest", namespace = "")
public class ExternalAccountGetTokenRequest extends AuthRequest
{
	// When unset or missing, type is 0, the int default.
	private int _type;
	
	@XmlElement (name = "type", namespace = "", required = true)
	public int getType()
	{
		return _type;
	}

	public void setType(int type)
	{
		_type = type;
	}
}
