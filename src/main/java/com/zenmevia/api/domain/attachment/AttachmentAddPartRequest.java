/*
 * Request to add one part to an attachment named by attachmentKey, giving the part's file name,
 * file size, typeId, a preview flag and a properties string. As a root element it is written as a
 * standalone attachmentAddPartRequest document that also holds the inherited apiKey and authToken.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentAddPartRequest", namespace = "")
@XmlType(name = "attachmentAddPartRequest", namespace = "")
public class AttachmentAddPartRequest extends AuthRequest
{
    private String _attachmentKey;
    private String _fileName;
    /**
     * An int, so values above 2147483647 cannot be held.
     */
    private int _fileSize;
    /**
     * A primitive boolean, so it is false when never set and is always written, never left out.
     */
    private boolean _preview;
    /**
     * Sent as one opaque string; its format is not parsed here.
     */
    private String _properties;
    /**
     * A primitive int, so an unset typeId is sent as 0 rather than left out.
     */
    private int _typeId;
    
    @XmlElement(name = "attachmentKey", namespace = "", required = true)
    public String getAttachmentKey()
    {
        return this._attachmentKey;
    }
    
    @XmlElement(name = "fileName", namespace = "")
    public String getFileName()
    {
        return this._fileName;
    }
    
    @XmlElement(name = "fileSize", namespace = "", required = true)
    public int getFileSize()
    {
        return this._fileSize;
    }
    
    @XmlElement(name = "preview", namespace = "")
    public boolean getPreview()
    {
        return this._preview;
    }
    
    @XmlElement(name = "properties", namespace = "")
    public String getProperties()
    {
        return this._properties;
    }
    
    @XmlElement(name = "typeId", namespace = "", required = true)
    public int getTypeId()
    {
        return this._typeId;
    }
    
    public void setAttachmentKey(String attachmentKey)
    {
        this._attachmentKey = attachmentKey;
    }
    
    public void setFileName(String fileName)
    {
        this._fileName = fileName;
    }
    
    public void setFileSize(int fileSize)
    {
        this._fileSize = fileSize;
    }
    
    public void setPreview(boolean preview)
    {
        this._preview = preview;
    }
    
    public void setProperties(String properties)
    {
        this._properties = properties;
    }
    
    public void setTypeId(int typeId)
    {
        this._typeId = typeId;
    }
}
