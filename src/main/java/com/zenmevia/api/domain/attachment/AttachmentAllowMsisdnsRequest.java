/*
 * Request naming an attachment by attachmentKey together with a list of msisdns values.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentAllowMsisdnsRequest", namespace = "")
@XmlType(name = "attachmentAllowMsisdnsRequest", namespace = "")
public class AttachmentAllowMsisdnsRequest extends AuthRequest
{
    private String _attachmentKey;
    /**
     * JAXB writes each array entry as its own msisdns element. The setter stores the caller's
     * array itself, so later changes to that array show in the request.
     */
    private long[] _msisdns;
    
    @XmlElement(name = "attachmentKey", namespace = "", required = true)
    public String getAttachmentKey()
    {
        return this._attachmentKey;
    }
    
    @XmlElement(name = "msisdns", namespace = "", required = true)
    public long[] getMsisdns()
    {
        return this._msisdns;
    }
    
    public void setAttachmentKey(String attachmentKey)
    {
        this._attachmentKey = attachmentKey;
    }
    
    public void setMsisdns(long[] msisdns)
    {
        this._msisdns = msisdns;
    }
}
