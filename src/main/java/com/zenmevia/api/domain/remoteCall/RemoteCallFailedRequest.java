/*
 * Carries an error message string against a long request id, mapped to the root element
 * remoteCallFailedRequest and extending AuthRequest.
 */
package com.zenmevia.api.domain.remoteCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteCallFailedRequest", namespace = "")
@XmlType(name = "remoteCallFailedRequest", namespace = "")
public class RemoteCallFailedRequest extends AuthRequest
{

    // fields
    private String _errorMessage;
    /**
     * The request id is a long, matching the long requestId in RemoteCallInitiateResponse. A value
     * taken from that response therefore fits here without narrowing.
     */
    private long _requestId;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "errorMessage", namespace = "", required = true)
    public String getErrorMessage()
    {
        return _errorMessage;
    }

    @XmlElement(name = "requestId", namespace = "", required = true)
    public long getRequestId()
    {
        return _requestId;
    }

    public void setErrorMessage(String errorMessage)
    {
        _errorMessage = errorMessage;
    }

    public void setRequestId(long requestId)
    {
        _requestId = requestId;
    }

    //</editor-fold>
}
