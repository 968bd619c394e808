/*
 * Carries three ints, contactId, deviceContactId and operation, matching the same-named fields of
 * UserContactSync. It is an unrooted type listed under syncAcks in both UserContactSyncRequest and
 * UserContactSyncResponse.
 */
package com.zenmevia.api.domain.userContact;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "",
         name = "userContactSyncAck")
public class UserContactSyncAck
    implements Serializable
{
    /**
     * All three fields are primitives marked required, so each is always written. An ack built
     * without calling the setters marshals as three zeros.
     */
    private int _contactId;
    
    private int _deviceContactId;
    
    private int _operation;
    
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
    
    @XmlElement(name = "operation",
            namespace = "",
            required = true)
    public int getOperation()
    {
        return _operation;
    }
    
    public void setContactId(int contactId)
    {
        _contactId = contactId;
    }
    
    public void setDeviceContactId(int deviceContactId)
    {
        _deviceContactId = deviceContactId;
    }   
    
    public void setOperation(int operation)
    {
        _operation = operation;
    }
}
