/*
 * Reply to a key creation that carries the new key string, bound by JAXB through the getter and
 * setter.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyCreateKeyResponse", namespace = "")
@XmlType(name = "msisdnVerifyCreateKeyResponse", namespace = "")
public class MsisdnVerifyCreateKeyResponse extends Response {
    /**
     * Marked required in the generated schema; it is null until a setter or the unmarshaller fills
     * it.
     */
    private String _key;

    @XmlElement(name = "key", namespace = "", required = true)
    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        this._key = key;
    }
}
