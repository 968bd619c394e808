/*
 * Reports the outcome of an SMS send, a send date, a sent count and an optional array of
 * SmsSendAck entries, under the root element smsSendResponse with the common Response fields.
 */
package com.zenmevia.api.domain.sms;

import com.zenmevia.api.domain.Response;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SmsSendResponse).
 * 
 */
@XmlRootElement(name = "smsSendResponse", namespace = "")
@XmlType(name = "smsSendResponse", namespace = "")
public class SmsSendResponse extends Response {
	/**
	 * JAXB maps java.util.Date to an xs:dateTime value; unlike the int field it can be null, and
	 * then no dateSent element is written despite required=true.
	 */
	private Date _dateSent; // required

	/**
	 * Defaults to 0 and is always marshalled, since a primitive has no null state.
	 */
	private int _sent; // required

	/**
	 * Optional; each entry is written as its own smsSendAcks element holding messageId and
	 * recipient, and a null array writes none.
	 */
	private SmsSendAck[] _smsSendAcks;

	public SmsSendResponse() {
	}

	@XmlElement(name = "dateSent", namespace = "", required = true)
	public Date getDateSent() {
		return _dateSent;
	}

	@XmlElement(name = "sent", namespace = "", required = true)
	public int getSent() {
		return _sent;
	}

	@XmlElement(name = "smsSendAcks", namespace = "")
	public SmsSendAck[] getSmsSendAcks() {
		return _smsSendAcks;
	}

	public void setDateSent(Date dateSent) {
		_dateSent = dateSent;
	}

	public void setSent(int sent) {
		_sent = sent;
	}

	public void setSmsSendAcks(SmsSendAck[] smsSendAcks) {
		_smsSendAcks = smsSendAcks;
	}
}
