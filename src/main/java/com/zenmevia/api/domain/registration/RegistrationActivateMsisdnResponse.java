/*
 * Returns a password string as the JAXB root element registrationActivateMsisdnResponse, built on
 * the Response type it extends.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationActivateMsisdnResponse", namespace = "")
@XmlType(name = "registrationActivateMsisdnResponse", namespace = "")
public class RegistrationActivateMsisdnResponse extends Response
{

    // fields
    private String _password;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

     @XmlElement(name = "password", namespace = "", required = true)
    public String getPassword()
    {
        return _password;
    }

    /**
     * The setter stores whatever it receives, null included. A null password is left out of the
     * marshalled XML.
     */
    public void setPassword( String password )
    {
        _password = password;
    }

    //</editor-fold>
}
