/*
 * Carries an error message for a long request id, plus an optional SMS connector id, mapped to the
 * root element remoteSmsFailedRequest and extending AuthRequest. It has the same errorMessage and
 * requestId pair as RemoteCallFailedRequest, with the connector field added.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsFailedRequest", namespace = "")
@XmlType(name = "remoteSmsFailedRequest", namespace = "")
public class RemoteSmsFailedRequest extends AuthRequest
{

    // fields
    private String _errorMessage;
    private long _requestId;
    /**
     * The connector id is optional in the schema, yet it is a primitive int. An absent
     * smsConnectorId therefore reads as 0, the same as one sent as 0, and the getter always
     * marshals a value.
     */
    private int _smsConnectorId;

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

    @XmlElement(name = "smsConnectorId", namespace = "")
    public int getSmsConnectorId()
    {
        return _smsConnectorId;
    }

    public void setErrorMessage(String errorMessage)
    {
        _errorMessage = errorMessage;
    }

    public void setRequestId(long requestId)
    {
        _requestId = requestId;
    }

    public void setSmsConnectorId(int smsConnectorId)
    {
        _smsConnectorId = smsConnectorId;
    }

    //</editor-fold>
}
