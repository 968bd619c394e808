/*
 * Holds one SMS connector entry for a user as a JAXB-mapped bean: a name, a connector id, and two
 * integer priorities, one national and one foreign. Each value is read through a getter that names
 * its XML element and marks it required, and is written through a plain setter.
 */
package com.zenmevia.api.domain.userSmsConnector;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="userSmsConnector", namespace="")
public class UserSmsConnector implements Serializable {

	private String _name;
	
	/**
	 * Unset int fields stay 0, so a missing priority cannot be told apart from an explicit 0.
	 */
	private int _priorityForeign;
	
	private int _priorityNational;
	
	private int _smsConnectorId;
	
	@XmlElement(name="name", namespace="", required=true)
	public String getName() {
		return _name;
	}

	@XmlElement(name="priorityForeign", namespace="", required=true)
	public int getPriorityForeign() {
		return _priorityForeign;
	}

	@XmlElement(name="priorityNational", namespace="", required=true)
	public int getPriorityNational() {
		return _priorityNational;
	}

	@XmlElement(name="smsConnectorId", namespace="", required=true)
	public int getSmsConnectorId() {
		return _smsConnectorId;
	}
	
	public void setName(String name) {
		this._name = name;
	}

	public void setPriorityForeign(int priorityForeign) {
		this._priorityForeign = priorityForeign;
	}

	public void setPriorityNational(int priorityNational) {
		this._priorityNational = priorityNational;
	}

	public void setSmsConnectorId(int smsConnectorId) {
		this._smsConnectorId = smsConnectorId;
	}
}
