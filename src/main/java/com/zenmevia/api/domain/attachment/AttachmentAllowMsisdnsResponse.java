/*
 * Response with no fields of its own; it carries only the inherited errorCode.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentAllowMsisdnsResponse", namespace = "")
@XmlType(name = "attachmentAllowMsisdnsResponse", namespace = "")
public class AttachmentAllowMsisdnsResponse extends Response
{
    
    /**
     * JAXB needs a no-argument constructor to create the object when reading XML.
     */
    public AttachmentAllowMsisdnsResponse()
    {
    }
}
