/*
 * Request body that carries one key to be checked, read and written by JAXB through its getter and
 * setter.
 */
package com.zenmevia.api.domain.msisdn;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "msisdnVerifyCheckKeyRequest", namespace = "")
@XmlType(name = "msisdnVerifyCheckKeyRequest", namespace = "")
public class MsisdnVerifyCheckKeyRequest extends Request {
    /**
     * Null until a setter or the unmarshaller fills it; the getter marks it required for schema
     * generation.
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
