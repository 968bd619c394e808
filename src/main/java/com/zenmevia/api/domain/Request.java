/*
 * Root of every request type shown, holding the apiKey element that JAXB writes into each
 * serialized request.
 */
package com.zenmevia.api.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "request", namespace = "")
public abstract class Request implements Serializable
{
    private String _apiKey;
    
    /**
     * JAXB maps this getter and setApiKey together as one property, so both must stay.
     */
    @XmlElement(name = "apiKey", namespace = "", required = true)
    public String getApiKey()
    {
        return this._apiKey;
    }
    
    public void setApiKey(String apiKey)
    {
        this._apiKey = apiKey;
    }
}
