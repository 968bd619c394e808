/*
 * Carries one msisdn as a long, mapped by JAXB to the root element registrationCheckMsisdnRequest.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationCheckMsisdnRequest", namespace = "")
@XmlType(name = "registrationCheckMsisdnRequest", namespace = "")
public class RegistrationCheckMsisdnRequest extends Request
{

    // fields
    private long _msisdn;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "msisdn", namespace = "", required = true)
    public long getMsisdn()
    {
        return _msisdn;
    }

    /**
     * Held as a long, the value keeps digits only, so leading zeros are lost; for example, 00123
     * is stored as 123.
     */
    public void setMsisdn( long msisdn )
    {
        _msisdn = msisdn;
    }

    //</editor-fold>
}
