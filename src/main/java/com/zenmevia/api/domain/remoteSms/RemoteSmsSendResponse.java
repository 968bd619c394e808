/*
 * Returns the sent date, a long request id and an array of RemoteSmsSendAck entries, each pairing
 * a message id with a recipient. It is mapped to the root element remoteSmsSendResponse.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.Response;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsSendResponse", namespace = "")
@XmlType(name = "remoteSmsSendResponse", namespace = "")
public class RemoteSmsSendResponse extends Response
{

    // fields
    private Date _dateSent;
    /**
     * Only dateSent is marked required; the acks array may be null and the request id defaults to
     * 0.
     */
    private RemoteSmsSendAck[] _remoteSmsSendAcks;
    private long _requestId;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "dateSent", namespace = "", required = true)
    public Date getDateSent()
    {
        return _dateSent;
    }

    /**
     * Each array entry is marshalled as its own remoteSmsSendAcks element holding a messageId and
     * a recipient. A null array writes no such element, and the getter returns the stored array
     * rather than a copy.
     */
    @XmlElement(name = "remoteSmsSendAcks", namespace = "")
    public RemoteSmsSendAck[] getRemoteSmsSendAcks()
    {
        return _remoteSmsSendAcks;
    }

    @XmlElement(name = "requestId", namespace = "")
    public long getRequestId()
    {
        return _requestId;
    }

    public void setDateSent(Date dateSent)
    {
        _dateSent = dateSent;
    }

    public void setRemoteSmsSendAcks(RemoteSmsSendAck[] remoteSmsSendAcks)
    {
        _remoteSmsSendAcks = remoteSmsSendAcks;
    }

    public void setRequestId(long requestId)
    {
        _requestId = requestId;
    }

    //</editor-fold>
}
