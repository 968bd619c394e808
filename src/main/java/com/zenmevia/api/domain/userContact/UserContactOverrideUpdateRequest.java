/*
 * Root request element that carries a single UserContactOverride on top of AuthRequest. The
 * override is set through setContactOverride before marshalling.
 */
package com.zenmevia.api.domain.userContact;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "",
                name = "userContactOverrideUpdateRequest")
@XmlType(namespace = "",
         name = "userContactOverrideUpdateRequest")
public class UserContactOverrideUpdateRequest
    extends AuthRequest
{
    /**
     * Not marked required, so when this is null no contactOverride element is written. When
     * reading, the nested msisdn, name and avatar elements fill a new UserContactOverride.
     */
    private UserContactOverride _contactOverride;
    
    public UserContactOverrideUpdateRequest()
    {
        super();
    }
    
    @XmlElement(name = "contactOverride",
                namespace = "")
    public UserContactOverride getContactOverride()
    {
        return _contactOverride;
    }
    
    public void setContactOverride(UserContactOverride override)
    {
        _contactOverride = override;
    }
}
