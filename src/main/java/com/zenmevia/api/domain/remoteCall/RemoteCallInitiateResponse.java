/*
 * Returns a long request id under the root element remoteCallInitiateResponse.
 */
package com.zenmevia.api.domain.remoteCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteCallInitiateResponse", namespace = "")
@XmlType(name = "remoteCallInitiateResponse", namespace = "")
public class RemoteCallInitiateResponse extends Response
{

    // fields
    private long _requestId;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "requestId", namespace = "")
    public long getRequestId()
    {
        // The element is not marked required, but as a primitive long it is always written. A
        // response whose id was never set carries 0.
        return _requestId;
    }

    public void setRequestId(long requestId)
    {
        _requestId = requestId;
    }

    //</editor-fold>
}
