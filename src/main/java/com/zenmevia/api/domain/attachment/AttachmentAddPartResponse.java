/*
 * Response to adding a part: a partId and a url, the S3 upload parameters for the part, and a
 * second parameter set for a preview that may be absent. The inherited errorCode comes with it.
 */
package com.zenmevia.api.domain.attachment;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attachmentAddPartResponse", namespace = "")
@XmlType(name = "attachmentAddPartResponse", namespace = "")
public class AttachmentAddPartResponse extends Response
{
    private AmazonS3Upload _amazonS3Upload;
    /**
     * Marked required in the schema, but an absent element still leaves 0.
     */
    private int _partId;
    /**
     * Not required, so it is null when the XML has no previewAmazonS3Upload element, and callers
     * must check before using it.
     */
    private AmazonS3Upload _previewAmazonS3Upload;
    private String _url;
    
    @XmlElement(name = "amazonS3Upload", namespace = "", required = true)
    public AmazonS3Upload getAmazonS3Upload()
    {
        return this._amazonS3Upload;
    }
    
    @XmlElement(name = "partId", namespace = "", required = true)
    public int getPartId()
    {
        return this._partId;
    }
    
    @XmlElement(name = "previewAmazonS3Upload", namespace = "")
    public AmazonS3Upload getPreviewAmazonS3Upload()
    {
        return this._previewAmazonS3Upload;
    }
    
    @XmlElement(name = "url", namespace = "", required = true)
    public String getUrl()
    {
        return this._url;
    }
    
    public void setAmazonS3Upload(AmazonS3Upload amazonS3Upload)
    {
        this._amazonS3Upload = amazonS3Upload;
    }
    
    public void setPartId(int partId)
    {
        this._partId = partId;
    }
    
    public void setPreviewAmazonS3Upload(AmazonS3Upload previewAmazonS3Upload)
    {
        this._previewAmazonS3Upload = previewAmazonS3Upload;
    }
    
    public void setUrl(String url)
    {
        this._url = url;
    }
}
