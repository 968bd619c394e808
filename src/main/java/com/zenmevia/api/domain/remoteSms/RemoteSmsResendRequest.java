/*
 * Carries one integer message id, mapped to the root element remoteSmsResendRequest. Its shape
 * matches RemoteSmsCancelRequest and differs only in the element names.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsResendRequest", namespace = "")
@XmlType(name = "remoteSmsResendRequest", namespace = "")
public class RemoteSmsResendRequest extends AuthRequest
{

    // fields
    private int _messageId;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "messageId", namespace = "")
    public int getMessageId()
    {
        // The element is optional; when it is absent on unmarshal, the field stays at 0.
        return _messageId;
    }

    public void setMessageId(int messageId)
    {
        _messageId = messageId;
    }

    //</editor-fold>
}
