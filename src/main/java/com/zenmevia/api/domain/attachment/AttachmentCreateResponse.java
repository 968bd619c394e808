/*
 * Response carrying one attachmentKey string along with the inherited errorCode; the other
 * attachment requests here name an attachment by the same element.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentCreateResponse", namespace = "")
@XmlType(name = "attachmentCreateResponse", namespace = "")
public class AttachmentCreateResponse extends Response
{
    /**
     * Null if the element is missing, since the required flag is not checked when reading.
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
