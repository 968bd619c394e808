/*
 * Authenticated root request with two optional elements, a full flag and a productType string,
 * bound through getter/setter pairs.
 */
package com.zenmevia.api.domain.config;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "configGetProductsRequest", namespace = "")
@XmlType (name = "configGetProductsRequest", namespace = "")
public class ConfigGetProductsRequest extends AuthRequest
{
	// As a primitive, full is always written, as false if never set, so the XML can't leave it
	// unspecified. productType, by contrast, is left out while null.
	private boolean _full;
	private String _productType;
	
	@XmlElement (name = "full", namespace = "")
	public boolean getFull()
	{
		return _full;
	}

	@XmlElement (name = "productType", namespace = "")
	public String getProductType()
	{
		return _productType;
	}

	public void setFull(boolean full)
	{
		_full = full;
	}

	public void setProductType(String productType)
	{
		_productType = productType;
	}
}
