/*
 * Request to create a key, carrying only an optional provider string that JAXB binds through the
 * getter and setter.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyCreateKeyRequest", namespace = "")
@XmlType(name = "msisdnVerifyCreateKeyRequest", namespace = "")
public class MsisdnVerifyCreateKeyRequest extends Request {
    /**
     * Stays null when not set, and the provider element is then left out of the XML.
     */
    private String _provider;

    @XmlElement(name = "provider", namespace = "")
    public String getProvider() {
        return _provider;
    }

    public void setProvider(String provider) {
        this._provider = provider;
    }
}
