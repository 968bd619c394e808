/*
 * Carries one address string, mapped to the root element remoteCallInitiateRequest and extending
 * AuthRequest.
 */
package com.zenmevia.api.domain.remoteCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteCallInitiateRequest", namespace = "")
@XmlType(name = "remoteCallInitiateRequest", namespace = "")
public class RemoteCallInitiateRequest extends AuthRequest
{

    // fields
    private String _address;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "address", namespace = "", required = true)
    public String getAddress()
    {
        return _address;
    }

    /**
     * The address is stored exactly as given, with no format enforced here. Null is accepted even
     * though the element is marked required.
     */
    public void setAddress(String address)
    {
        _address = address;
    }

    //</editor-fold>
}
