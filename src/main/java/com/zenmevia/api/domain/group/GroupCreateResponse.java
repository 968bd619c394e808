/*
 * Returns a single groupId as the root element groupCreateResponse.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupCreateResponse", namespace = "")
@XmlType(name = "groupCreateResponse", namespace = "")
public class GroupCreateResponse extends Response
{
	public GroupCreateResponse()
	{
		super();
	}

	@XmlElement(name = "groupId", namespace = "", required = true)
	public int getGroupId()
	{
		return _groupId;
	}

	public void setGroupId(int groupId)
	{
		_groupId = groupId;
	}

	/**
	 * Because groupId is a primitive int, it defaults to 0 and is still written when never set,
	 * since it cannot be null.
	 */
	private int _groupId;
}
