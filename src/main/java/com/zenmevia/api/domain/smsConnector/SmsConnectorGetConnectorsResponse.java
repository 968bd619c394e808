/*
 * Returns a list of connectors under the smsConnectorGetConnectorsResponse root, extending
 * Response.
 */
package com.zenmevia.api.domain.smsConnector;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "smsConnectorGetConnectorsResponse", namespace = "")
@XmlType(name = "smsConnectorGetConnectorsResponse", namespace = "")
public class SmsConnectorGetConnectorsResponse extends Response {
	/**
	 * JAXB writes each array entry as its own repeated connectors element with no wrapper, and a
	 * null array writes none; on reading, those elements are gathered back into a new array.
	 */
	private SmsConnector[] _connectors;

	@XmlElement(name = "connectors", namespace = "", required = true)
	public SmsConnector[] getConnectors() {
		return _connectors;
	}

	public void setConnectors(SmsConnector[] connectors) {
		_connectors = connectors;
	}
}
