/*
 * Authenticated root request that names a message and a button by integer; both elements are
 * marked required.
 */
package com.zenmevia.api.domain.crmMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "crmMessageClickedRequest", namespace = "")
@XmlType (name = "crmMessageClickedRequest", namespace = "")
public class CrmMessageClickedRequest extends AuthRequest
{
	// required = true only shapes the generated schema. Without schema validation, a missing
	// element still unmarshals and leaves the int at 0.
	private int _button;
	private int _crmMessageId;
	
	@XmlElement (name = "button", namespace = "", required = true)
	public int getButton()
	{
		return _button;
	}

	@XmlElement (name = "crmMessageId", namespace = "", required = true)
	public int getCrmMessageId()
	{
		return _crmMessageId;
	}

	public void setButton(int button)
	{
		_button = button;
	}

	public void setCrmMessageId(int crmMessageId)
	{
		_crmMessageId = crmMessageId;
	}
}
