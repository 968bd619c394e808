/*
 * Carries an msisdn, a password and a test flag, mapped by JAXB to the root element
 * registrationCreateRequest. Each element is written from its getter and read back through the
 * matching setter.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationCreateRequest", namespace = "")
@XmlType(name = "registrationCreateRequest", namespace = "")
public class RegistrationCreateRequest extends Request
{

    // fields
    private long _msisdn;
    private String _password;
    /**
     * As a primitive boolean, a missing test element reads as false.
     */
    private boolean _test;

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

    /**
     * The getter uses the get prefix rather than is; JAXB pairs it with setTest through the shared
     * property name test.
     */
    @XmlElement(name = "test", namespace = "")
    public boolean getTest()
    {
        return _test;
    }

    public void setMsisdn(long msisdn)
    {
        _msisdn = msisdn;
    }

    public void setPassword( String password )
    {
        _password = password;
    }

    public void setTest( boolean test )
    {
        _test = test;
    }

    //</editor-fold>
}
