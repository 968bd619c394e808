/*
 * Holds a set of Amazon S3 upload parameters, used by AttachmentAddPartResponse once for the part
 * and optionally once more for its preview. Every value is a plain string, read from or written to
 * the XML unchanged, and nothing here builds, checks or signs them. It has no root element
 * annotation, so it only appears nested inside another element.
 */
package com.zenmevia.api.domain.attachment;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Must be Serializable because the Serializable response classes hold it as a field.
 */
@XmlType(name = "amazonS3Upload", namespace = "")
public class AmazonS3Upload implements Serializable
{
    /**
     * No field is marked required, so any of them may be missing from the XML and stay null after
     * reading.
     */
    private String _acl;
    private String _awsAccessKeyId;
    private String _bucketName;
    private String _contentDisposition;
    private String _contentType;
    private String _key;
    /**
     * policy and signature are kept exactly as received, with no link between them enforced in
     * this class.
     */
    private String _policy;
    private String _signature;
    private String _storageClass;
    
    @XmlElement(name = "acl", namespace = "")
    public String getAcl()
    {
        return this._acl;
    }
    
    @XmlElement(name = "awsAccessKeyId", namespace = "")
    public String getAwsAccessKeyId()
    {
        return this._awsAccessKeyId;
    }
    
    @XmlElement(name = "bucketName", namespace = "")
    public String getBucketName()
    {
        return this._bucketName;
    }
    
    @XmlElement(name = "contentDisposition", namespace = "")
    public String getContentDisposition()
    {
        return this._contentDisposition;
    }
    
    @XmlElement(name = "contentType", namespace = "")
    public String getContentType()
    {
        return this._contentType;
    }
    
    @XmlElement(name = "key", namespace = "")
    public String getKey()
    {
        return this._key;
    }
    
    @XmlElement(name = "policy", namespace = "")
    public String getPolicy()
    {
        return this._policy;
    }
    
    @XmlElement(name = "signature", namespace = "")
    public String getSignature()
    {
        return this._signature;
    }
    
    @XmlElement(name = "storageClass", namespace = "")
    public String getStorageClass()
    {
        return this._storageClass;
    }
    
    /**
     * Each getter has a matching setter, which JAXB uses to fill the property when reading XML.
     */
    public void setAcl(String acl)
    {
        this._acl = acl;
    }
    
    public void setAwsAccessKeyId(String awsAccessKeyId)
    {
        this._awsAccessKeyId = awsAccessKeyId;
    }
    
    public void setBucketName(String bucketName)
    {
        this._bucketName = bucketName;
    }
    
    public void setContentDisposition(String contentDisposition)
    {
        this._contentDisposition = contentDisposition;
    }
    
    public void setContentType(String contentType)
    {
        this._contentType = contentType;
    }
    
    public void setKey(String key)
    {
        this._key = key;
    }
    
    public void setPolicy(String policy)
    {
        this._policy = policy;
    }
    
    public void setSignature(String signature)
    {
        this._signature = signature;
    }
    
    public void setStorageClass(String storageClass)
    {
        this._storageClass = storageClass;
    }
}
