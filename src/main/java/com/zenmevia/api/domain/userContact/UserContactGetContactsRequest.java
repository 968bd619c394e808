/*
 * Root request element that adds no fields, so its XML holds only what AuthRequest defines. The
 * no-argument constructor lets JAXB create it when unmarshalling.
 */
package com.zenmevia.api.domain.userContact;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "",
                name = "userContactGetContactsRequest")
@XmlType(namespace = "",
         name = "userContactGetContactsRequest")
public class UserContactGetContactsRequest
    extends AuthRequest
{
    public UserContactGetContactsRequest()
    {
        super();
    }
}
