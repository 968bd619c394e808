/*
 * Root response of a contact sync. On top of Response, it returns a list of UserContactSyncAck
 * items and a list of UserContactSync changes, and both lists are optional.
 */
package com.zenmevia.api.domain.userContact;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "",
                name = "userContactSyncResponse")
@XmlType(namespace = "",
         name = "userContactSyncResponse")
public class UserContactSyncResponse
    extends Response
{
    /**
     * Neither array is required. A null or empty array writes no element, so a reader may see
     * either list as null.
     */
    private UserContactSyncAck[] _syncAcks;
    
    private UserContactSync[] _syncs;
    
    public UserContactSyncResponse()
    {
        super();
    }

    @XmlElement(name = "syncAcks",
                namespace = "")
    public UserContactSyncAck[] getSyncAcks()
    {
        return _syncAcks;
    }
    
    @XmlElement(name = "syncs",
                namespace = "")
    public UserContactSync[] getSyncs()
    {
        return _syncs;
    }
    
    public void setSyncAcks(UserContactSyncAck[] syncAcks)
    {
        _syncAcks = syncAcks;
    }
    
    public void setSyncs(UserContactSync[] syncs)
    {
        _syncs = syncs;
    }
}
