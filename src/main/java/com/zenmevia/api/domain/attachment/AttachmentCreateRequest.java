/*
 * Request with no fields of its own; it sends only the inherited apiKey and authToken.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentCreateRequest", namespace = "")
@XmlType(name = "attachmentCreateRequest", namespace = "")
public class AttachmentCreateRequest extends AuthRequest
{
    
    /**
     * Kept so JAXB can create the object when reading XML.
     */
    public AttachmentCreateRequest()
    {
    }
}
