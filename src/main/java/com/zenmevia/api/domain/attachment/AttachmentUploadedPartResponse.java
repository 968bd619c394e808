/*
 * Response with no fields of its own; it carries only the inherited errorCode.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentUploadedPartResponse", namespace = "")
@XmlType(name = "attachmentUploadedPartResponse", namespace = "")
public class AttachmentUploadedPartResponse extends Response
{
    
    /**
     * JAXB needs a no-argument constructor to create the object when reading XML.
     */
    public AttachmentUploadedPartResponse()
    {
    }
}
