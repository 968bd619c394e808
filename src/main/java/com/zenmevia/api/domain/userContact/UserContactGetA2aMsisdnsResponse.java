/*
 * Root response element that extends Response with one list of msisdns strings, which is filled
 * through setMsisdns before marshalling.
 */
package com.zenmevia.api.domain.userContact;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "",
                name = "userContactGetA2aMsisdnsResponse")
@XmlType(namespace = "",
         name = "userContactGetA2aMsisdnsResponse")
public class UserContactGetA2aMsisdnsResponse 
    extends Response
{
    /**
     * Marshalling either null or an empty array writes no msisdns element, so a reader cannot tell
     * those two cases apart.
     */
    private String[] _msisdns;
    
    public UserContactGetA2aMsisdnsResponse()
    {
        super();
    }
    
    @XmlElement(name = "msisdns",
                namespace = "",
                required = true)
    public String[] getMsisdns()
    {
        return _msisdns;
    }
    
    public void setMsisdns(String[] msisdns)
    {
        _msisdns = msisdns;
    }
}
