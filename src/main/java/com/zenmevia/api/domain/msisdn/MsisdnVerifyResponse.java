/*
 * Reply to a verification request that echoes a flashSms flag and gives an optional sender
 * address. JAXB binds both values through the getters and setters.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyResponse", namespace = "")
@XmlType(name = "msisdnVerifyResponse", namespace = "")
public class MsisdnVerifyResponse extends Response {
    /**
     * Primitive boolean, so it is marshalled as false even when it was never set.
     */
    private boolean _flashSms;
    /**
     * Null unless set, and the senderAddress element is then omitted from the XML.
     */
    private String _senderAddress;

    @XmlElement(name = "flashSms", namespace = "")
    public boolean getFlashSms() {
        return _flashSms;
    }

    @XmlElement(name = "senderAddress", namespace = "")
    public String getSenderAddress() {
        return _senderAddress;
    }

    public void setFlashSms(boolean flashSms) {
        this._flashSms = flashSms;
    }

    public void setSenderAddress(String senderAddress) {
        this._senderAddress = senderAddress;
    }
}
