/*
 * Returns one integer message id under the root element remoteSmsSentResponse.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsSentResponse", namespace = "")
@XmlType(name = "remoteSmsSentResponse", namespace = "")
public class RemoteSmsSentResponse extends Response
{

    // fields
    private int _messageId;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "messageId", namespace = "", required = true)
    public int getMessageId()
    {
        // Marked required, and as a primitive int it is always written. A response built without
        // calling setMessageId carries 0.
        return _messageId;
    }

    public void setMessageId(int messageId)
    {
        _messageId = messageId;
    }

    //</editor-fold>
}
