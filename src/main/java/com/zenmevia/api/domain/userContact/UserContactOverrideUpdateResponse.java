/*
 * Root response element that adds no fields, so its XML holds only what Response defines. The
 * no-argument constructor lets JAXB create it when unmarshalling.
 */
package com.zenmevia.api.domain.userContact;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "",
                name = "userContactOverrideUpdateResponse")
@XmlType(namespace = "",
         name = "userContactOverrideUpdateResponse")
public class UserContactOverrideUpdateResponse
    extends Response
{
    public UserContactOverrideUpdateResponse()
    {
        super();
    }
}
