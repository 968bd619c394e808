/*
 * Root response element that adds to what Response carries a list of UserContact items and an
 * optional list of UserContactOverride items.
 */
package com.zenmevia.api.domain.userContact;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "",
                name = "userContactGetContactsResponse")
@XmlType(namespace = "",
         name = "userContactGetContactsResponse")
public class UserContactGetContactsResponse
    extends Response
{
    /**
     * This property is not marked required, so contactOverrides may be missing. Each override is
     * written as its own contactOverrides element holding msisdn, name and avatar.
     */
    private UserContactOverride[] _contactOverrides;
    
    /**
     * Marked required for a generated schema, but JAXB does not check that when marshalling, so a
     * null array still writes no contacts element.
     */
    private UserContact[] _contacts;
    
    public UserContactGetContactsResponse()
    {
        super();
    }
    
    @XmlElement(name = "contactOverrides",
                namespace = "")
    public UserContactOverride[] getContactOverrides()
    {
        return _contactOverrides;
    }
   
    @XmlElement(name = "contacts",
            namespace = "",
            required = true)
    public UserContact[] getContacts()
    {
        return _contacts;
    }
    
    public void setContactOverrides(UserContactOverride[] overrides)
    {
        _contactOverrides = overrides;
    }
    
    public void setContacts(UserContact[] contacts)
    {
        _contacts = contacts;
    }
}
