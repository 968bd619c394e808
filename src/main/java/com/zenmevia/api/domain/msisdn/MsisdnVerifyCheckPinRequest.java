/*
 * Request for a pin check that carries an msisdn and a pin, both marked required. JAXB maps each
 * getter to one child element and fills it back through the matching setter.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyCheckPinRequest", namespace = "")
@XmlType(name = "msisdnVerifyCheckPinRequest", namespace = "")
public class MsisdnVerifyCheckPinRequest extends Request {
    private long _msisdn;
    /**
     * Held as an int, so a pin sent as 0123 comes back as 123 and loses its leading zero.
     */
    private int _pin;

    @XmlElement(name = "msisdn", namespace = "", required = true)
    public long getMsisdn() {
        return _msisdn;
    }

    @XmlElement(name = "pin", namespace = "", required = true)
    public int getPin() {
        return _pin;
    }

    public void setMsisdn(long msisdn) {
        this._msisdn = msisdn;
    }

    public void setPin(int pin) {
        this._pin = pin;
    }
}
