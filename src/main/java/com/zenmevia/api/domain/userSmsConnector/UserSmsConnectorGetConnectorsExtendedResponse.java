/*
 * Reply carrying an array of extended connector entries, marshalled as repeated connectors
 * elements, in addition to whatever Response itself defines.
 */
package com.zenmevia.api.domain.userSmsConnector;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSmsConnectorGetConnectorsExtendedResponse", namespace="")
@XmlType(name="userSmsConnectorGetConnectorsExtendedResponse", namespace="")
public class UserSmsConnectorGetConnectorsExtendedResponse extends Response {

	/**
	 * The array is stored and returned as given, not copied, and stays null until setConnectors is
	 * called.
	 */
	private UserSmsConnectorExtended[] _connectors;
	
	@XmlElement(name="connectors", namespace="", required=true)
	public UserSmsConnectorExtended[] getConnectors() {
		return _connectors;
	}
	
	public void setConnectors(UserSmsConnectorExtended[] connectors) {
		this._connectors = connectors;
	}
}
