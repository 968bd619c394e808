/*
 * Carries the input for creating a connector and is read and written as the
 * smsConnectorCreateRequest root element, adding its own elements to those inherited from
 * AuthRequest. Compared with SmsConnector it adds an os value and lacks the id, color and popular
 * elements that SmsConnector holds.
 */
package com.zenmevia.api.domain.smsConnector;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "smsConnectorCreateRequest", namespace = "")
@XmlType(name = "smsConnectorCreateRequest", namespace = "")
public class SmsConnectorCreateRequest extends AuthRequest {
	private int _encodings;
	private int _maxLength;
	private int _maxRecipients;
	private String _name;
	/**
	 * os is a bare int code, and SmsConnectorGetConnectorsRequest sends the same kind of value.
	 */
	private int _os;
	private String _packageName;
	private String _recipientRegex;
	private String _subConnectorId;

	@XmlElement(name = "encodings", namespace = "")
	public int getEncodings() {
		return _encodings;
	}

	@XmlElement(name = "maxLength", namespace = "")
	public int getMaxLength() {
		return _maxLength;
	}

	@XmlElement(name = "maxRecipients", namespace = "")
	public int getMaxRecipients() {
		return _maxRecipients;
	}

	/**
	 * required = true marks name, os and packageName as mandatory in a schema generated from these
	 * classes; without schema validation, an omitted element simply leaves the field null or 0.
	 */
	@XmlElement(name = "name", namespace = "", required = true)
	public String getName() {
		return _name;
	}

	@XmlElement(name = "os", namespace = "", required = true)
	public int getOs() {
		return _os;
	}

	@XmlElement(name = "packageName", namespace = "", required = true)
	public String getPackageName() {
		return _packageName;
	}

	@XmlElement(name = "recipientRegex", namespace = "")
	public String getRecipientRegex() {
		return _recipientRegex;
	}

	@XmlElement(name = "subConnectorId", namespace = "")
	public String getSubConnectorId() {
		return _subConnectorId;
	}

	public void setEncodings(int encodings) {
		_encodings = encodings;
	}

	public void setMaxLength(int maxLength) {
		_maxLength = maxLength;
	}

	public void setMaxRecipients(int maxRecipients) {
		_maxRecipients = maxRecipients;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setOs(int os) {
		_os = os;
	}

	public void setPackageName(String packageName) {
		_packageName = packageName;
	}

	public void setRecipientRegex(String recipientRegex) {
		_recipientRegex = recipientRegex;
	}

	public void setSubConnectorId(String subConnectorId) {
		_subConnectorId = subConnectorId;
	}
}
