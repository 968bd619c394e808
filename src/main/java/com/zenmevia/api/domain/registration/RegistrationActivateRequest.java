/*
 * Carries a single registration key string, mapped by JAXB to the root element
 * registrationActivateRequest.
 */
package com.zenmevia.api.domain.registration;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "registrationActivateRequest", namespace = "")
@XmlType(name = "registrationActivateRequest", namespace = "")
public class RegistrationActivateRequest extends Request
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
     * The key is stored as given, with no trimming or check. The required flag marks the element
     * as mandatory in a generated schema, but this setter still accepts null.
     */
    public void setRegistrationKey( String registrationKey )
    {
        _registrationKey = registrationKey;
    }

    //</editor-fold>
}
