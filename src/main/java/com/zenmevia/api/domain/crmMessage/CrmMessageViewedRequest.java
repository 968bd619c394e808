/*
 * Authenticated root request carrying a single required crmMessageId.
 */
package com.zenmevia.api.domain.crmMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "crmMessageViewedRequest", namespace = "")
@XmlType (name = "crmMessageViewedRequest", namespace = "")
public class CrmMessageViewedRequest extends AuthRequest
{
	// An unset or missing id stays 0, which the XML can't tell apart from a real id of 0.
	private int _crmMessageId;
	
	@XmlElement (name = "crmMessageId", namespace = "", required = true)
	public int getCrmMessageId()
	{
		return _crmMessageId;
	}

	public void setCrmMessageId(int crmMessageId)
	{
		_crmMessageId = crmMessageId;
	}
}
