/*
 * Root request element describing a message search: a required query string plus optional address,
 * limit and locked filters, alongside AuthRequest's fields.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageSearchRequest", namespace = "")
@XmlType(name = "userMessageSearchRequest", namespace = "")
public class UserMessageSearchRequest extends AuthRequest
{
	private String _address;
	/**
	 * limit is a primitive int, so an omitted element leaves 0, and any meaning of 0 is decided by
	 * the code that reads this request.
	 */
	private int _limit;
	/**
	 * locked is primitive as well, so an absent element reads as false and cannot be told apart
	 * from an explicit false.
	 */
	private boolean _locked;
	private String _query;

	@XmlElement(name = "address", namespace = "")
	public String getAddress()
	{
	    return this._address; 
	}

	@XmlElement(name = "limit", namespace = "")
	public int getLimit()
	{
	    return this._limit; 
	}

	@XmlElement(name = "locked", namespace = "")
	public boolean getLocked()
	{
	    return this._locked; 
	}

	@XmlElement(name = "query", namespace = "", required = true)
	public String getQuery()
	{
	    return this._query; 
	}
    
	public void setAddress(String address)
	{
		this._address = address;	
	}

	public void setLimit(int limit)
	{
		this._limit = limit;	
	}

	public void setLocked(boolean locked)
	{
		this._locked = locked;	
	}

	public void setQuery(String query)
	{
		this._query = query;	
	}

}
