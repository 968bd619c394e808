/*
 * Describes one contact change as an unrooted XML type, listed under syncs in both
 * UserContactSyncRequest and UserContactSyncResponse. It joins a contactId, a deviceContactId and
 * an int operation code with optional name, avatar, msisdns, msisdnsType and contact group data.
 * Only the three int fields are marked required. All other elements may be left out.
 */
package com.zenmevia.api.domain.userContact;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "",
         name = "userContactSync")
public class UserContactSync
    implements Serializable
{
    /**
     * contactId, deviceContactId and operation are primitives, so they are always written. Each
     * one defaults to 0 when its setter was never called, and a missing element reads back as 0.
     */
    private int _contactId;
    
    private String _name;
    
    /**
     * Kept as a plain string, with no decoding or checking in this class.
     */
    private String _avatarData;
     
    /**
     * Integer rather than int, so an unset avatarMimeType stays null and writes no element. This
     * differs from the int fields, which always write a value.
     */
    private Integer _avatarMimeType;
    
    /**
     * Each array entry is written as its own repeated element. A null array writes none, and the
     * setters store the caller's arrays without copying.
     */
    private String[] _msisdns;
    
    private String[] _msisdnsType;
    
    private String[] _contactGroups;
    
    /**
     * This class does not define what each operation value means. UserContactSyncAck carries the
     * same three int fields: contactId, deviceContactId and operation.
     */
    private int _operation;
    
    private int _deviceContactId;
    
    @XmlElement(name = "avatarData",
                namespace = "")
    public String getAvatarData()
    {
        return _avatarData;
    }
    
    @XmlElement(name = "avatarMimeType",
                namespace = "")
    public Integer getAvatarMimeType()
    {
        return _avatarMimeType;
    }
    
    @XmlElement(name = "contactGroups",
                namespace = "")
    public String[] getContactGroups()
    {
        return _contactGroups;
    }
    
    @XmlElement(name = "contactId",
                namespace = "",
                required = true)
    public int getContactId()
    {
        return _contactId;
    }
    
    @XmlElement(name = "deviceContactId",
                namespace = "",
                required = true)
    public int getDeviceContactId()
    {
        return _deviceContactId;
    }
    
    @XmlElement(name = "msisdns",
                namespace = "")
    public String[] getMsisdns()
    {
        return _msisdns;
    }
    
    @XmlElement(name = "msisdnsType",
                namespace = "")
    public String[] getMsisdnsType()
    {
        return _msisdnsType;
    }
    
    @XmlElement(name = "name",
                namespace = "")
    public String getName()
    {
        return _name;
    }
    
    @XmlElement(name = "operation",
                namespace = "",
                required = true)
    public int getOperation()
    {
        return _operation;
    }
    
    public void setAvatarData(String avatarData)
    {
        _avatarData = avatarData;
    }
    
    public void setAvatarMimeType(Integer avatarMimeType)
    {
        _avatarMimeType = avatarMimeType;
    }
    
    public void setContactGroups(String[] contactGroups)
    {
        _contactGroups = contactGroups;
    }
    
    public void setContactId(int contactId)
    {
        _contactId = contactId;
    }

    public void setDeviceContactId(int deviceContactId)
    {
        _deviceContactId = deviceContactId;
    }
    
    public void setMsisdns(String[] msisdns)
    {
        _msisdns = msisdns;
    }
    
    public void setMsisdnsType(String[] msisdnsType)
    {
        _msisdnsType = msisdnsType;
    }
    
    public void setName(String name)
    {
        _name = name;
    }
    
    public void setOperation(int operation)
    {
        _operation = operation;
    }
}
