/*
 * Carries an msisdn and a numeric verify pin as a JAXB-mapped request. It is marshalled to and
 * from the root element registrationActivateMsisdnRequest, whose child elements sit in no
 * namespace.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationActivateMsisdnRequest", namespace = "")
@XmlType(name = "registrationActivateMsisdnRequest", namespace = "")
public class RegistrationActivateMsisdnRequest extends Request
{

    // fields
    private long _msisdn;
    /**
     * Both fields are primitives, so a value never set reads back as 0 rather than null. A pin
     * with leading zeros loses them when held as an int; for example, 0042 becomes 42.
     */
    private int _msisdnVerifyPin;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "msisdn", namespace = "", required = true)
    public long getMsisdn()
    {
        return _msisdn;
    }

    @XmlElement(name = "msisdnVerifyPin", namespace = "", required = true)
    public int getMsisdnVerifyPin()
    {
        return _msisdnVerifyPin;
    }

    public void setMsisdn(long msisdn)
    {
        _msisdn = msisdn;
    }

    public void setMsisdnVerifyPin( int msisdnVerifyPin )
    {
        _msisdnVerifyPin = msisdnVerifyPin;
    }

    //</editor-fold>
}
