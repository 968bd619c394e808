/*
 * Returns groups as repeated groups elements under groupGetGroupsResponse, each a Group with an
 * id, a name and a user count.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupGetGroupsResponse", namespace = "")
@XmlType(name = "groupGetGroupsResponse", namespace = "")
public class GroupGetGroupsResponse extends Response
{
	public GroupGetGroupsResponse()
	{
		super();
	}

	@XmlElement(name = "groups", namespace = "", required = true)
	public Group[] getGroups()
	{
		return _groups;
	}

	public void setGroups(Group[] groups)
	{
		_groups = groups;
	}

	/**
	 * Null until set, and the setter stores the given array without copying it.
	 */
	private Group[] _groups;
}
