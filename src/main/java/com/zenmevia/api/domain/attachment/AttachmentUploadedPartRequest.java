/*
 * Request naming one part of an attachment by attachmentKey and partId, sent with the inherited
 * apiKey and authToken.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentUploadedPartRequest", namespace = "")
@XmlType(name = "attachmentUploadedPartRequest", namespace = "")
public class AttachmentUploadedPartRequest extends AuthRequest
{
    private String _attachmentKey;
    /**
     * A primitive int, so an unset partId is sent as 0 rather than left out.
     */
    private int _partId;
    
    @XmlElement(name = "attachmentKey", namespace = "", required = true)
    public String getAttachmentKey()
    {
        return this._attachmentKey;
    }
    
    @XmlElement(name = "partId", namespace = "", required = true)
    public int getPartId()
    {
        return this._partId;
    }
    
    public void setAttachmentKey(String attachmentKey)
    {
        this._attachmentKey = attachmentKey;
    }
    
    public void setPartId(int partId)
    {
        this._partId = partId;
    }
}
