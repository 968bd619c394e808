/*
 * Request asking for the parts of the attachment named by attachmentKey, sent with the inherited
 * apiKey and authToken.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentGetPartsRequest", namespace = "")
@XmlType(name = "attachmentGetPartsRequest", namespace = "")
public class AttachmentGetPartsRequest extends AuthRequest
{
    /**
     * Null is kept as is; JAXB leaves a null property out of the written XML.
     */
    private String _attachmentKey;
    
    @XmlElement(name = "attachmentKey", namespace = "", required = true)
    public String getAttachmentKey()
    {
        return this._attachmentKey;
    }
    
    public void setAttachmentKey(String attachmentKey)
    {
        this._attachmentKey = attachmentKey;
    }
}
