/*
 * One product entry bound to XML through annotated getters and plain setters. It has no
 * @XmlRootElement, so it appears only nested inside ConfigGetProductsResponse. Serializable allows
 * Java serialization as well.
 */
package com.zenmevia.api.domain.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType (name = "configProduct", namespace = "")
public class ConfigProduct implements Serializable
{
	private boolean _available;
	private String _code;
	// countryId is a plain int, and nothing here links it to a ConfigCountry object, so matching
	// it to ConfigCountry.getId is up to the caller.
	private int _countryId;
	private int _id;
	private String _name;
	// Stored as a double, so amounts are kept in binary floating point and written as xs:double,
	// not as an exact decimal.
	private double _price;
	// A primitive like the other numbers here, so an absent element reads back as 0.
	private int _subscriptionLength;
	private String _type;
	
	@XmlElement (name = "available", namespace = "")
	public boolean getAvailable()
	{
		return _available;
	}

	@XmlElement (name = "code", namespace = "")
	public String getCode()
	{
		return _code;
	}

	@XmlElement (name = "countryId", namespace = "")
	public int getCountryId()
	{
		return _countryId;
	}

	@XmlElement (name = "id", namespace = "")
	public int getId()
	{
		return _id;
	}

	@XmlElement (name = "name", namespace = "")
	public String getName()
	{
		return _name;
	}

	@XmlElement (name = "price", namespace = "")
	public double getPrice()
	{
		return _price;
	}

	@XmlElement (name = "subscriptionLength", namespace = "")
	public int getSubscriptionLength()
	{
		return _subscriptionLength;
	}

	@XmlElement (name = "type", namespace = "")
	public String getType()
	{
		return _type;
	}

	public void setAvailable(boolean available)
	{
		_available = available;
	}

	public void setCode(String code)
	{
		_code = code;
	}

	public void setCountryId(int countryId)
	{
		_countryId = countryId;
	}

	public void setId(int id)
	{
		_id = id;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void setPrice(double price)
	{
		_price = price;
	}

	public void setSubscriptionLength(int subscriptionLength)
	{
		_subscriptionLength = subscriptionLength;
	}

	public void setType(String type)
	{
		_type = type;
	}
}
