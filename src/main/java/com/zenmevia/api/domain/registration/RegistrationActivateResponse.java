/*
 * Returns an msisdn together with a password, mapped by JAXB to the root element
 * registrationActivateResponse. Each value is exposed through an annotated getter paired with a
 * plain setter, the pairing JAXB property access relies on to write and read each element.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationActivateResponse", namespace = "")
@XmlType(name = "registrationActivateResponse", namespace = "")
public class RegistrationActivateResponse extends Response
{

    // fields
    private long _msisdn;
    /**
     * The msisdn is a primitive long that defaults to 0, but the password stays null until it is
     * set.
     */
    private String _password;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "msisdn", namespace = "", required = true)
    public long getMsisdn()
    {
        return _msisdn;
    }

    @XmlElement(name = "password", namespace = "", required = true)
    public String getPassword()
    {
        return _password;
    }

    public void setMsisdn( long msisdn )
    {
        _msisdn = msisdn;
    }

    public void setPassword( String password )
    {
        _password = password;
    }

    //</editor-fold>
}
