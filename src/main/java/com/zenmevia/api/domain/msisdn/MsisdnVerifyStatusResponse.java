/*
 * Reply to a status query that carries one integer status, bound by JAXB through its getter and
 * setter.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyStatusResponse", namespace = "")
@XmlType(name = "msisdnVerifyStatusResponse", namespace = "")
public class MsisdnVerifyStatusResponse extends Response {
    /**
     * Not marked required, yet an int is always marshalled, as 0 when never set.
     */
    private int _status;

    @XmlElement(name = "status", namespace = "")
    public int getStatus() {
        return _status;
    }

    public void setStatus(int status) {
        this._status = status;
    }
}
