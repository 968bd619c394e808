/*
 * Asks to send one message text to a list of recipients held as longs, with optional device,
 * encoding, cod and test settings, as the root element smsSendRequest over AuthRequest's
 * authentication fields. Only message and recipients carry required=true; the other elements fall
 * back to false or 0 when absent.
 */
package com.zenmevia.api.domain.sms;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SmsSendRequest).
 * 
 */
@XmlRootElement(name = "smsSendRequest", namespace = "")
@XmlType(name = "smsSendRequest", namespace = "")
public class SmsSendRequest extends AuthRequest {
	private boolean _cod;

	private int _deviceId;

	/**
	 * No range is checked here; any int is stored as given, and 0 when the element is missing.
	 */
	private int _encoding;

	private String _message; // required

	/**
	 * Each long becomes its own recipients element, and the array is stored and returned by
	 * reference, not copied.
	 */
	private long[] _recipients; // required

	/**
	 * False unless the input carries a test element set to true.
	 */
	private boolean _test;

	public SmsSendRequest() {
	}

	@XmlElement(name = "cod", namespace = "")
	public boolean getCod() {
		return _cod;
	}

	@XmlElement(name = "deviceId", namespace = "")
	public int getDeviceId() {
		return _deviceId;
	}

	@XmlElement(name = "encoding", namespace = "")
	public int getEncoding() {
		return _encoding;
	}

	@XmlElement(name = "message", namespace = "", required = true)
	public String getMessage() {
		return _message;
	}

	@XmlElement(name = "recipients", namespace = "", required = true)
	public long[] getRecipients() {
		return _recipients;
	}

	@XmlElement(name = "test", namespace = "")
	public boolean getTest() {
		return _test;
	}

	public void setCod(boolean cod) {
		_cod = cod;
	}

	public void setDeviceId(int deviceId) {
		_deviceId = deviceId;
	}

	public void setEncoding(int encoding) {
		_encoding = encoding;
	}

	public void setMessage(String message) {
		_message = message;
	}

	public void setRecipients(long[] recipients) {
		_recipients = recipients;
	}

	public void setTest(boolean test) {
		_test = test;
	}
}
