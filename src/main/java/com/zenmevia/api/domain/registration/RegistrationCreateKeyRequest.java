/*
 * Carries a password and an optional provider string, mapped by JAXB to the root element
 * registrationCreateKeyRequest.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationCreateKeyRequest", namespace = "")
@XmlType(name = "registrationCreateKeyRequest", namespace = "")
public class RegistrationCreateKeyRequest extends Request
{

    // fields
    private String _password;
    private String _provider;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "password", namespace = "", required = true)
    public String getPassword()
    {
        return _password;
    }

    /**
     * Unlike password, provider has no required flag, so it may be absent from the XML. When
     * absent it stays null, and a null value is left out when marshalling.
     */
    @XmlElement(name = "provider", namespace = "")
    public String getProvider()
    {
        return _provider;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    public void setProvider(String provider)
    {
        _provider = provider;
    }

    //</editor-fold>
}
