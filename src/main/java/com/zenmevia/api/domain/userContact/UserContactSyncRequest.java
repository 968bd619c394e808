/*
 * Root request for a contact sync. It adds to AuthRequest a required deviceId, plus optional acks,
 * a list of UserContactSync changes, an initial-sync flag and a limit. Callers fill it through the
 * setters, and JAXB writes one element per array item.
 */
package com.zenmevia.api.domain.userContact;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "",
                name = "userContactSyncRequest")
@XmlType(namespace = "",
         name = "userContactSyncRequest")
public class UserContactSyncRequest
    extends AuthRequest
{
    /**
     * Each ack becomes its own syncAcks element, and a null array writes none.
     */
    private UserContactSyncAck[] _syncAcks;
     
    /**
     * Boolean rather than boolean, so an absent syncInitial stays null and remains distinct from
     * an explicit false.
     */
    private Boolean _syncInitial;
    
    /**
     * Although not marked required, an int is always written. An unset limit goes out as 0, and a
     * missing syncLimit element reads back as 0, so zero cannot be told apart from absent.
     */
    private int _syncLimit;

    private UserContactSync[] _syncs;
    
    /**
     * Required int. An unset deviceId marshals as 0.
     */
    private int _deviceId;
    
    public UserContactSyncRequest()
    {
        super();
    }
    
    @XmlElement(name = "deviceId",
                namespace = "",
                required = true)    
    public int getDeviceId()
    {
        return _deviceId;
    }
    
    @XmlElement(name = "syncAcks",
                namespace = "")
    public UserContactSyncAck[] getSyncAcks()
    {
        return _syncAcks;
    }
    
    @XmlElement(name = "syncInitial",
                namespace = "")    
    public Boolean getSyncInitial()
    {
        return _syncInitial;
    }
       
    @XmlElement(name = "syncLimit",
                namespace = "")    
    public int getSyncLimit()
    {
        return _syncLimit;
    }
        
    @XmlElement(name = "syncs",
                namespace = "")    
    public UserContactSync[] getSyncs()
    {
        return _syncs;
    }
    
    public void setDeviceId(int deviceId)
    {
        _deviceId = deviceId;
    }
    
    public void setSyncAcks(UserContactSyncAck[] acks)
    {
        _syncAcks = acks;
    }
    
    public void setSyncInitial(Boolean syncInitial)
    {
        _syncInitial = syncInitial;
    }
    
    public void setSyncLimit(int limit)
    {
        _syncLimit = limit;
    }
    
    public void setSyncs(UserContactSync[] syncs)
    {
        _syncs = syncs;
    }
}
