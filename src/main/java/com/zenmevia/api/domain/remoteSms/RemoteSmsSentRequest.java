/*
 * Carries the details of a sent message, mapped to the root element remoteSmsSentRequest and
 * extending AuthRequest. The address, message text, device id, device message id and a long
 * request id are required elements; the sent date, origin and status are optional. Each value
 * passes unchanged through its getter and setter, with no checks.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.AuthRequest;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsSentRequest", namespace = "")
@XmlType(name = "remoteSmsSentRequest", namespace = "")
public class RemoteSmsSentRequest extends AuthRequest
{

    // fields
    private String _address;
    private Date _dateSent;
    private int _deviceId;
    private int _deviceMessageId;
    private String _message;
    private int _origin;
    /**
     * A long, matching requestId in RemoteSmsSendResponse and RemoteSmsFailedRequest, so an id
     * returned by a send fits here without narrowing.
     */
    private long _requestId;
    /**
     * Status is the only boxed field here. An Integer stays null when its element is absent, so a
     * missing status can be told apart from 0, whereas the optional int origin reads 0 in both
     * cases.
     */
    private Integer _status;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "address", namespace = "", required = true)
    public String getAddress()
    {
        return _address;
    }

    /**
     * The sent date is optional; when absent, dateSent stays null and is left out again on
     * marshalling.
     */
    @XmlElement(name = "dateSent", namespace = "")
    public Date getDateSent()
    {
        return _dateSent;
    }

    @XmlElement(name = "deviceId", namespace = "", required = true)
    public int getDeviceId()
    {
        return _deviceId;
    }

    @XmlElement(name = "deviceMessageId", namespace = "", required = true)
    public int getDeviceMessageId()
    {
        return _deviceMessageId;
    }

    @XmlElement(name = "message", namespace = "", required = true)
    public String getMessage()
    {
        return _message;
    }

    @XmlElement(name = "origin", namespace = "")
    public int getOrigin()
    {
        return _origin;
    }

    @XmlElement(name = "requestId", namespace = "", required = true)
    public long getRequestId()
    {
        return _requestId;
    }

    /**
     * Returns null rather than 0 when no status was set, so a caller unboxing it into an int must
     * check for null first or get a NullPointerException.
     */
    @XmlElement(name = "status", namespace = "")
    public Integer getStatus()
    {
        return _status;
    }

    public void setAddress(String address)
    {
        _address = address;
    }

    public void setDateSent(Date dateSent)
    {
        _dateSent = dateSent;
    }

    public void setDeviceId(int deviceId)
    {
        _deviceId = deviceId;
    }

    public void setDeviceMessageId(int deviceMessageId)
    {
        _deviceMessageId = deviceMessageId;
    }

    public void setMessage(String message)
    {
        _message = message;
    }

    public void setOrigin(int origin)
    {
        _origin = origin;
    }

    public void setRequestId(long requestId)
    {
        _requestId = requestId;
    }

    public void setStatus(Integer status)
    {
        _status = status;
    }

    //</editor-fold>
}
