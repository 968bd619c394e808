/*
 * Pairs an integer message id with a recipient string. It has an XmlType but no root element
 * annotation, so it is marshalled only as a nested element, as in the acks array of
 * RemoteSmsSendResponse. It implements Serializable directly rather than extending Response.
 */
package com.zenmevia.api.domain.remoteSms;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "remoteSmsSendAck", namespace = "")
public class RemoteSmsSendAck implements Serializable
{

    // fields
    private int _messageId;
    private String _recipient;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "messageId", namespace = "", required = true)
    public int getMessageId()
    {
        return _messageId;
    }

    @XmlElement(name = "recipient", namespace = "", required = true)
    public String getRecipient()
    {
        return _recipient;
    }

    public void setMessageId(int messageId)
    {
        _messageId = messageId;
    }

    public void setRecipient(String recipient)
    {
        _recipient = recipient;
    }

    //</editor-fold>
}
