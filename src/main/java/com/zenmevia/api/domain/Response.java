/*
 * Root of the response types, holding the errorCode element that every response carries.
 */
package com.zenmevia.api.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "response", namespace = "")
public abstract class Response implements Serializable
{
    /**
     * Stays 0 when the errorCode element is absent from the XML, since int fields default to 0.
     */
    private int _errorCode;
    
    @XmlElement(name = "errorCode", namespace = "")
    public int getErrorCode()
    {
        return this._errorCode;
    }
    
    public void setErrorCode(int errorCode)
    {
        this._errorCode = errorCode;
    }
}
