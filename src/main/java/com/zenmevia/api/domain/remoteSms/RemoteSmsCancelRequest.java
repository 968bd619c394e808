/*
 * Carries one integer message id, mapped to the root element remoteSmsCancelRequest and extending
 * AuthRequest.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsCancelRequest", namespace = "")
@XmlType(name = "remoteSmsCancelRequest", namespace = "")
public class RemoteSmsCancelRequest extends AuthRequest
{

    // fields
    private int _messageId;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "messageId", namespace = "")
    public int getMessageId()
    {
        // The element is not marked required. When it is absent on unmarshal, the field keeps its
        // default 0, which cannot be told apart from an explicit 0.
        return _messageId;
    }

    public void setMessageId(int messageId)
    {
        _messageId = messageId;
    }

    //</editor-fold>
}
