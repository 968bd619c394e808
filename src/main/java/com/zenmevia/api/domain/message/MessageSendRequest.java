/*
 * Holds the fields of a message-send call as a JAXB root element: the message text and recipient,
 * which the getters mark required, plus an optional send date, a numeric msisdn and a password.
 * JAXB reads each value through its annotated getter and writes it back through the matching plain
 * setter, so each field maps to one child element.
 */
package com.zenmevia.api.domain.message;

import com.zenmevia.api.domain.Request;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "messageSendRequest", namespace = "")
@XmlType(name = "messageSendRequest", namespace = "")
public class MessageSendRequest extends Request {
    /**
     * Stays null unless set, and JAXB then leaves the dateSendOn element out when marshalling.
     */
    private Date _dateSendOn;
    private String _message;
    /**
     * Primitive long, so an absent msisdn element leaves 0 here rather than null.
     */
    private long _msisdn;
    private String _password;
    private String _recipient;

    @XmlElement(name = "dateSendOn", namespace = "")
    public Date getDateSendOn() {
        return _dateSendOn;
    }

    @XmlElement(name = "message", namespace = "", required = true)
    public String getMessage() {
        return _message;
    }

    @XmlElement(name = "msisdn", namespace = "")
    public long getMsisdn() {
        return _msisdn;
    }

    @XmlElement(name = "password", namespace = "")
    public String getPassword() {
        return _password;
    }

    @XmlElement(name = "recipient", namespace = "", required = true)
    public String getRecipient() {
        return _recipient;
    }

    /**
     * Stores the given Date reference as it is, so later changes to that object show through the
     * getter.
     */
    public void setDateSendOn(Date dateSendOn) {
        this._dateSendOn = dateSendOn;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public void setMsisdn(long msisdn) {
        this._msisdn = msisdn;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    public void setRecipient(String recipient) {
        this._recipient = recipient;
    }
}
