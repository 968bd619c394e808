/*
 * Asks to create a group from a name and a list of msisdns, extending AuthRequest.
 * GroupCreateResponse carries back a groupId.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupCreateRequest", namespace = "")
@XmlType(name = "groupCreateRequest", namespace = "")
public class GroupCreateRequest
	extends AuthRequest
{
	public GroupCreateRequest()
	{
		super();
	}
	
	/**
	 * The long array maps to one repeated msisdns element per entry, and the getter returns the
	 * stored array itself, so changes to it show in the request.
	 */
	@XmlElement(name = "msisdns", namespace = "", required = true)
	public long[] getMsisdns()
	{
		return _msisdns;
	}
	
	@XmlElement(name = "name", namespace = "", required = true)
	public String getName()
	{
		return _name;
	}
	
	public void setMsisdns(long[] msisdns)
	{
		_msisdns = msisdns;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	private long[] _msisdns;
	private String _name;
	
}
