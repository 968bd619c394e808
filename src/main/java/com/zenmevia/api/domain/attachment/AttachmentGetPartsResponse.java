/*
 * Response holding an array of AttachmentPart entries, each written as its own parts element, plus
 * the inherited errorCode.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentGetPartsResponse", namespace = "")
@XmlType(name = "attachmentGetPartsResponse", namespace = "")
public class AttachmentGetPartsResponse extends Response
{
    /**
     * The setter stores the given array without copying it.
     */
    private AttachmentPart[] _parts;
    
    @XmlElement(name = "parts", namespace = "", required = true)
    public AttachmentPart[] getParts()
    {
        return this._parts;
    }
    
    public void setParts(AttachmentPart[] parts)
    {
        this._parts = parts;
    }
}
