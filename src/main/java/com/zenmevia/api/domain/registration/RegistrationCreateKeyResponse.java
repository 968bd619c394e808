/*
 * Returns a single registration key string under the JAXB root element
 * registrationCreateKeyResponse.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationCreateKeyResponse", namespace = "")
@XmlType(name = "registrationCreateKeyResponse", namespace = "")
public class RegistrationCreateKeyResponse extends Response
{

    // fields
    private String _registrationKey;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "registrationKey", namespace = "", required = true)
    public String getRegistrationKey()
    {
        return _registrationKey;
    }

    /**
     * The element is marked required for the schema, yet the field starts as null and this setter
     * does not check its argument. A response can therefore still be marshalled without the
     * element.
     */
    public void setRegistrationKey(String registrationKey)
    {
        _registrationKey = registrationKey;
    }

    //</editor-fold>
}
