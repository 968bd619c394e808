/*
 * Holds one connector's settings as a JAXB-bound value. Each private field is exposed through a
 * getter that carries the @XmlElement mapping, and through a plain setter that JAXB calls when
 * reading XML back in. The class has only @XmlType and no @XmlRootElement, so it is marshalled
 * nested inside other elements, such as the responses in this package, and not as a document of
 * its own.
 */
package com.zenmevia.api.domain.smsConnector;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty namespace leaves the type and all its child elements unqualified, as in the other
 * messages here.
 */
@XmlType(name = "smsConnector", namespace = "")
public class SmsConnector implements Serializable {
	/**
	 * Primitive int and boolean fields fall back to 0 and false when the matching element is
	 * absent from the XML, so a missing value cannot be told apart from an explicit zero or false.
	 */
	private int _color;
	private int _encodings;
	private int _maxLength;
	private int _maxRecipients;
	private String _name;
	private String _packageName;
	private boolean _popular;
	private String _recipientRegex;
	private int _smsConnectorId;
	private String _subConnectorId;

	@XmlElement(name = "color", namespace = "")
	public int getColor() {
		return _color;
	}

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

	@XmlElement(name = "name", namespace = "")
	public String getName() {
		return _name;
	}

	@XmlElement(name = "packageName", namespace = "")
	public String getPackageName() {
		return _packageName;
	}

	@XmlElement(name = "popular", namespace = "")
	public boolean getPopular() {
		return _popular;
	}

	@XmlElement(name = "recipientRegex", namespace = "")
	public String getRecipientRegex() {
		return _recipientRegex;
	}

	@XmlElement(name = "smsConnectorId", namespace = "")
	public int getSmsConnectorId() {
		return _smsConnectorId;
	}

	@XmlElement(name = "subConnectorId", namespace = "")
	public String getSubConnectorId() {
		return _subConnectorId;
	}

	public void setColor(int color) {
		_color = color;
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

	public void setPackageName(String packageName) {
		_packageName = packageName;
	}

	public void setPopular(boolean popular) {
		_popular = popular;
	}

	public void setRecipientRegex(String recipientRegex) {
		_recipientRegex = recipientRegex;
	}

	public void setSmsConnectorId(int smsConnectorId) {
		_smsConnectorId = smsConnectorId;
	}

	public void setSubConnectorId(String subConnectorId) {
		_subConnectorId = subConnectorId;
	}
}
