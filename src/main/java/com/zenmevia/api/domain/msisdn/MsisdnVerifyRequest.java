/*
 * Request that starts verification of one msisdn and carries an optional flashSms flag. JAXB reads
 * both values through the getters and fills them through the setters.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyRequest", namespace = "")
@XmlType(name = "msisdnVerifyRequest", namespace = "")
public class MsisdnVerifyRequest extends Request {
    /**
     * An optional element, but as a primitive boolean it defaults to false and is still written
     * out as false.
     */
    private boolean _flashSms;
    /**
     * Required in the schema; as a primitive long it reads 0 when the element is absent.
     */
    private long _msisdn;

    @XmlElement(name = "flashSms", namespace = "")
    public boolean getFlashSms() {
        return _flashSms;
    }

    @XmlElement(name = "msisdn", namespace = "", required = true)
    public long getMsisdn() {
        return _msisdn;
    }

    public void setFlashSms(boolean flashSms) {
        this._flashSms = flashSms;
    }

    public void setMsisdn(long msisdn) {
        this._msisdn = msisdn;
    }

}
