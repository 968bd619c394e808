/*
 * Carries one stored contact as an XML type with no root element, so in this package it is written
 * only as an item of the contacts list in UserContactGetContactsResponse. JAXB reads and writes it
 * through the annotated getters and their plain setters. Every element is unqualified.
 */
package com.zenmevia.api.domain.userContact;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "",
         name = "userContact")
public class UserContact 
    implements Serializable 
{
    private int _contactId;
    
    /**
     * Each array entry is written as its own repeated msisdns element, and a null array writes no
     * element at all. The setter keeps the caller's array itself, so later changes to that array
     * show through the getter.
     */
    private String[] _msisdns;
    
    private String[] _msisdnsType;
    
    private String[] _contactGroups;
    
    private String _name;
    
    private String _avatarUrl;
   
    @XmlElement(name = "avatarUrl",
                namespace = "",
                required = true)
    public String getAvatarUrl()
    {
        return _avatarUrl;
    }
    
    @XmlElement(name = "contactGroups",
                namespace = "",
                required = true)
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
    
    @XmlElement(name = "msisdns",
                namespace = "",
                required = true)
    public String[] getMsisdns()
    {
        return _msisdns;
    }
    
    /**
     * Unlike the other getters, this one is not marked required, so a generated schema lets
     * msisdnsType be absent. Nothing in this class ties its length to msisdns.
     */
    @XmlElement(name = "msisdnsType",
                namespace = "")
    public String[] getMsisdnsType()
    {
        return _msisdnsType;
    }
    
    @XmlElement(name = "name",
                namespace = "",
                required = true)
    public String getName()
    {
        return _name;
    }
    
    public void setAvatarUrl(String avatarUrl)
    {
        _avatarUrl = avatarUrl;
    }
    
    public void setContactGroups(String[] contactGroups)
    {
        _contactGroups = contactGroups;
    }
    
    public void setContactId(int contactId)
    {
        _contactId = contactId;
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
}
