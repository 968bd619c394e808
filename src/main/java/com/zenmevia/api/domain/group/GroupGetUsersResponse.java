/*
 * Returns a group's members as a long array of msisdns, written as one repeated msisdns element
 * per entry.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupGetUsersResponse", namespace = "")
@XmlType(name = "groupGetUsersResponse", namespace = "")
public class GroupGetUsersResponse extends Response
{
	public GroupGetUsersResponse()
	{
		super();
	}

	@XmlElement(name = "msisdns", namespace = "", required = true)
	public long[] getMsisdns()
	{
		return _msisdns;
	}

	public void setMsisdns(long[] msisdns)
	{
		_msisdns = msisdns;
	}

	/**
	 * Null until set, in which case no msisdns elements are written, and an empty array also
	 * yields none.
	 */
	private long[] _msisdns;
}
