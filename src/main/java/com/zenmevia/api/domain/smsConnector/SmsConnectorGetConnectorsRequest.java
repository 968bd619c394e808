/*
 * Asks for the connectors of one os value and is sent as the smsConnectorGetConnectorsRequest root
 * along with the AuthRequest elements; os is a primitive int, so an unset value goes out as 0.
 */
package com.zenmevia.api.domain.smsConnector;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "smsConnectorGetConnectorsRequest", namespace = "")
@XmlType(name = "smsConnectorGetConnectorsRequest", namespace = "")
public class SmsConnectorGetConnectorsRequest extends AuthRequest {
	private int _os;

	@XmlElement(name = "os", namespace = "", required = true)
	public int getOs() {
		return _os;
	}

	public void setOs(int os) {
		_os = os;
	}
}
