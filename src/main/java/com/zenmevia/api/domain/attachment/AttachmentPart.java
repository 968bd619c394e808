/*
 * Describes one attachment part as held in AttachmentGetPartsResponse: its partId, typeId, file
 * name and size, a properties string, and url and previewUrl strings. It has no root element
 * annotation, so it appears only nested. It is Serializable, so a response holding an array of it
 * can be serialized too.
 */
package com.zenmevia.api.domain.attachment;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "attachmentPart", namespace = "")
public class AttachmentPart implements Serializable
{
    private String _fileName;
    /**
     * An int, so values above 2147483647 cannot be held, and a missing element reads as 0.
     */
    private int _fileSize;
    private int _partId;
    /**
     * Marked required while fileName and properties are not; none of these flags is checked when
     * reading, so any of the strings may be null.
     */
    private String _previewUrl;
    /**
     * Kept as one opaque string, the same form as the properties field sent in
     * AttachmentAddPartRequest.
     */
    private String _properties;
    private int _typeId;
    private String _url;
    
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
    
    @XmlElement(name = "partId", namespace = "", required = true)
    public int getPartId()
    {
        return this._partId;
    }
    
    @XmlElement(name = "previewUrl", namespace = "", required = true)
    public String getPreviewUrl()
    {
        return this._previewUrl;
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
    
    @XmlElement(name = "url", namespace = "", required = true)
    public String getUrl()
    {
        return this._url;
    }
    
    public void setFileName(String fileName)
    {
        this._fileName = fileName;
    }
    
    public void setFileSize(int fileSize)
    {
        this._fileSize = fileSize;
    }
    
    public void setPartId(int partId)
    {
        this._partId = partId;
    }
    
    public void setPreviewUrl(String previewUrl)
    {
        this._previewUrl = previewUrl;
    }
    
    public void setProperties(String properties)
    {
        this._properties = properties;
    }
    
    public void setTypeId(int typeId)
    {
        this._typeId = typeId;
    }
    
    public void setUrl(String url)
    {
        this._url = url;
    }
}
