/*
 * Base for the attachment requests here, adding a required authToken element to the apiKey element
 * carried by Request.
 */
package com.zenmevia.api.domain;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "authRequest", namespace = "")
public abstract class AuthRequest extends Request
{
    private String _authToken;
    
    /**
     * The required flag only marks the element in a generated schema and is not checked here.
     */
    @XmlElement(name = "authToken", namespace = "", required = true)
    public String getAuthToken()
    {
        return this._authToken;
    }
    
    public void setAuthToken(String authToken)
    {
        this._authToken = authToken;
    }
}
