/*
 * Holds an msisdn string, a name and an int avatar as an XML type with no root element. It is used
 * as items of UserContactGetContactsResponse and as the payload of
 * UserContactOverrideUpdateRequest.
 */
package com.zenmevia.api.domain.userContact;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "",
         name = "userContactOverride")
public class UserContactOverride
    implements Serializable
{
    private String _msisdn;
    
    private String _name;
    
    /**
     * As a primitive, avatar is always written. An override whose setAvatar was never called
     * marshals with avatar 0, and a missing avatar element also reads back as 0.
     */
    private int _avatar = 0;

    @XmlElement(name = "avatar",
                namespace = "",
                required = true)
    public int getAvatar()
    {
        return _avatar;
    }
    
    @XmlElement(name = "msisdn",
                namespace = "",
                required = true)
    public String getMsisdn()
    {
        return _msisdn;
    }
    
    @XmlElement(name = "name",
                namespace = "",
                required = true)
    public String getName()
    {
        return _name;
    }
    
    public void setAvatar(int avatar)
    {
        _avatar = avatar;
    }
    
    public void setMsisdn(String msisdn)
    {
        _msisdn = msisdn;
    }
    
    public void setName(String name)
    {
        _name = name;
    }
}
