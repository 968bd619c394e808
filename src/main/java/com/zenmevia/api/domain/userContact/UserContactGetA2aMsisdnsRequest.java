/*
 * Root request element that adds no fields, so its XML holds only what AuthRequest defines. The
 * no-argument constructor lets JAXB create it when unmarshalling.
 */
package com.zenmevia.api.domain.userContact;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "",
                name = "userContactGetA2aMsisdnsRequest")
@XmlType(namespace = "",
         name = "userContactGetA2aMsisdnsRequest")
public class UserContactGetA2aMsisdnsRequest 
    extends AuthRequest
{
    public UserContactGetA2aMsisdnsRequest()
    {
        super();
    }
}
