/*
 * Request that sends an array of plain connector entries, each with a name, an id and both
 * priorities, on top of the AuthRequest fields.
 */
package com.zenmevia.api.domain.userSmsConnector;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSmsConnectorSetConnectorsRequest", namespace="")
@XmlType(name="userSmsConnectorSetConnectorsRequest", namespace="")
public class UserSmsConnectorSetConnectorsRequest extends AuthRequest {
	
	/**
	 * The array is kept as given, not copied, and is null until setConnectors is called. Its
	 * elements are typed as the base entry, which has no nested SmsConnector.
	 */
	private UserSmsConnector[] _connectors;
	
	@XmlElement(name="connectors", namespace="", required=true)
	public UserSmsConnector[] getConnectors() {
		return _connectors;
	}
	
	public void setConnectors(UserSmsConnector[] connectors) {
		this._connectors = connectors;
	}
}
