/*
 * Answers a routing lookup under the userGetSmsRoutingResponse root with the smsRouting code plus
 * two flags, saved and a2aAvailable, all optional elements.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userGetSmsRoutingResponse", namespace = "")
@XmlType(name = "userGetSmsRoutingResponse", namespace = "")
public class UserGetSmsRoutingResponse extends Response {
	/**
	 * All three fields are primitives, so a reply lacking a2aAvailable or saved reads as false,
	 * and one lacking smsRouting reads as 0.
	 */
	private boolean _a2aAvailable;
	private boolean _saved;
	private int _smsRouting;

	@XmlElement(name = "a2aAvailable", namespace = "")
	public boolean getA2aAvailable() {
		return _a2aAvailable;
	}

	@XmlElement(name = "saved", namespace = "")
	public boolean getSaved() {
		return _saved;
	}

	@XmlElement(name = "smsRouting", namespace = "")
	public int getSmsRouting() {
		return _smsRouting;
	}

	public void setA2aAvailable(boolean a2aAvailable) {
		_a2aAvailable = a2aAvailable;
	}

	public void setSaved(boolean saved) {
		_saved = saved;
	}

	public void setSmsRouting(int smsRouting) {
		_smsRouting = smsRouting;
	}
}
