/*
 * Carries a message text and an array of recipient strings, plus optional send date, encoding,
 * connector id and store flag. It is mapped to the root element remoteSmsSendRequest and extends
 * AuthRequest.
 */
package com.zenmevia.api.domain.remoteSms;

import com.zenmevia.api.domain.AuthRequest;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "remoteSmsSendRequest", namespace = "")
@XmlType(name = "remoteSmsSendRequest", namespace = "")
public class RemoteSmsSendRequest extends AuthRequest
{

    // fields
    private Date _dateSendOn;
    /**
     * The optional int and boolean settings default to 0 and false when their elements are absent,
     * whereas an absent dateSendOn stays null.
     */
    private int _encoding;
    private String _message;
    private String[] _recipients;
    private int _smsConnectorId;
    private boolean _store;

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">

    @XmlElement(name = "dateSendOn", namespace = "")
    public Date getDateSendOn()
    {
        return _dateSendOn;
    }

    @XmlElement(name = "encoding", namespace = "")
    public int getEncoding()
    {
        return _encoding;
    }

    @XmlElement(name = "message", namespace = "", required = true)
    public String getMessage()
    {
        return _message;
    }

    /**
     * JAXB writes the array as one repeated recipients element per entry, with no wrapper; for
     * example, two entries give two recipients elements. The getter returns the stored array
     * itself, so changes a caller makes to it show up in this request.
     */
    @XmlElement(name = "recipients", namespace = "", required = true)
    public String[] getRecipients()
    {
        return _recipients;
    }

    @XmlElement(name = "smsConnectorId", namespace = "")
    public int getSmsConnectorId()
    {
        return _smsConnectorId;
    }

    @XmlElement(name = "store", namespace = "")
    public boolean getStore()
    {
        return _store;
    }
    
    /**
     * The Date is marshalled as an xsd:dateTime value, and passing null leaves the element out.
     */
    public void setDateSendOn(Date dateSendOn)
    {
        _dateSendOn = dateSendOn;
    }
    
    public void setEncoding(int encoding)
    {
        _encoding = encoding;
    }

    public void setMessage(String message)
    {
        _message = message;
    }

    /**
     * The array passed in is stored by reference, not copied.
     */
    public void setRecipients(String[] recipients)
    {
        _recipients = recipients;
    }

    public void setSmsConnectorId(int smsConnectorId)
    {
        _smsConnectorId = smsConnectorId;
    }

    public void setStore(boolean store)
    {
        _store = store;
    }

    //</editor-fold>
}
