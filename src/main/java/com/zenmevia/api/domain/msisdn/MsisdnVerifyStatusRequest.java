/*
 * Request that asks for the verification status of one msisdn, bound by JAXB through its getter
 * and setter.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyStatusRequest", namespace = "")
@XmlType(name = "msisdnVerifyStatusRequest", namespace = "")
public class MsisdnVerifyStatusRequest extends Request {
    /**
     * Required only in the schema; a missing msisdn element leaves this at 0.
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
