/*
 * Request body that names one msisdn for a verification call, bound by JAXB through its getter and
 * setter.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyCallRequest", namespace = "")
@XmlType(name = "msisdnVerifyCallRequest", namespace = "")
public class MsisdnVerifyCallRequest extends Request {
    /**
     * Marked required only for the generated schema; as a primitive it reads 0 when the element is
     * missing.
     */
    private long _msisdn;

    @XmlElement(name = "msisdn", namespace = "", required = true)
    public long getMsisdn() {
        return _msisdn;
    }

    public void setMsisdn(long msisdn) {
        this._msisdn = msisdn;
    }
}
