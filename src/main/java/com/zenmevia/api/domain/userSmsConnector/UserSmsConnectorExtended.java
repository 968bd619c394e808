/*
 * Adds an optional nested SmsConnector to the user connector entry. Unlike the inherited elements,
 * it is not marked required, so it stays null when absent.
 */
package com.zenmevia.api.domain.userSmsConnector;

import com.zenmevia.api.domain.smsConnector.SmsConnector;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="userSmsConnectorExtended", namespace="")
public class UserSmsConnectorExtended extends UserSmsConnector {

	private SmsConnector _smsConnector;
	
	@XmlElement(name="smsConnector", namespace="")
	public SmsConnector getSmsConnector() {
		return _smsConnector;
	}
	
	public void setSmsConnector(SmsConnector smsConnector) {
		this._smsConnector = smsConnector;
	}
}
