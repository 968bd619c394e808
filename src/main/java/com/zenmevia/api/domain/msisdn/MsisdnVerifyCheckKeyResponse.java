/*
 * Reply to a key check that returns an msisdn, which the getter marks required, and an optional
 * pin. JAXB reads both through the annotated getters and fills them through the setters.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyCheckKeyResponse", namespace = "")
@XmlType(name = "msisdnVerifyCheckKeyResponse", namespace = "")
public class MsisdnVerifyCheckKeyResponse extends Response {
    private long _msisdn;
    /**
     * The pin is not marked required, yet as an int it is always marshalled, and it reads 0 when
     * it was never set.
     */
    private int _pin;

    @XmlElement(name = "msisdn", namespace = "", required = true)
    public long getMsisdn() {
        return _msisdn;
    }

    @XmlElement(name = "pin", namespace = "")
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
