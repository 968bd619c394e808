/*
 * Wraps the connector produced by a create call in the smsConnectorCreateResponse root, next to
 * whatever Response contributes; the nested SmsConnector is written as a single smsConnector child
 * and stays null if that element is missing.
 */
package com.zenmevia.api.domain.smsConnector;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "smsConnectorCreateResponse", namespace = "")
@XmlType(name = "smsConnectorCreateResponse", namespace = "")
public class SmsConnectorCreateResponse extends Response {
	private SmsConnector _smsConnector;

	@XmlElement(name = "smsConnector", namespace = "")
	public SmsConnector getSmsConnector() {
		return _smsConnector;
	}

	public void setSmsConnector(SmsConnector smsConnector) {
		_smsConnector = smsConnector;
	}
}
