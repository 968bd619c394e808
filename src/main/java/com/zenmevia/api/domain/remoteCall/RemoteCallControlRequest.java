/*
 * Carries two integers, an action code and a call id, mapped to the root element
 * remoteCallControlRequest and built on AuthRequest rather than Request.
 */
package com.zenmevia.api.domain.remoteCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteCallControlRequest", namespace = "")
@XmlType(name = "remoteCallControlRequest", namespace = "")
public class RemoteCallControlRequest extends AuthRequest
{

    // fields
    private int _action;
    /**
     * Both are plain ints with no range check. Any value is marshalled as it stands, including 0
     * for one that was never set.
     */
    private int _callId;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "action", namespace = "", required = true)
    public int getAction()
    {
        return _action;
    }

    @XmlElement(name = "callId", namespace = "", required = true)
    public int getCallId()
    {
        return _callId;
    }

    public void setAction(int action)
    {
        _action = action;
    }

    public void setCallId(int callId)
    {
        _callId = callId;
    }

    //</editor-fold>
}
