/*
 * Root response carrying the ConfigProduct entries.
 */
package com.zenmevia.api.domain.config;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "configGetProductsResponse", namespace = "")
@XmlType (name = "configGetProductsResponse", namespace = "")
public class ConfigGetProductsResponse extends Response
{
	// Marshalled as repeated products elements with no wrapper. A null or empty array writes none,
	// and unmarshalling none leaves the field null.
	private ConfigProduct[] _products;
	
	@XmlElement (name = "products", namespace = "")
	public ConfigProduct[] getProducts()
	{
		return _products;
	}

	public void setProducts(ConfigProduct[] products)
	{
		_products = products;
	}
}
