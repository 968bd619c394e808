/*
 * Describes one group as a nested XML type rather than a root element, and serves as the item type
 * of the groups array in GroupGetGroupsResponse. It holds an id, a name and a user count.
 */
package com.zenmevia.api.domain.group;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "group", namespace = "")
public class Group
	implements Serializable
{
	public Group()
	{
		super();
	}
	
	@XmlElement(name = "groupId", namespace = "", required = true)
	public int getGroupId()
	{
		return _groupId;
	}
	
	@XmlElement(name = "name", namespace = "", required = true)
	public String getName()
	{
		return _name;
	}
	
	@XmlElement(name = "users", namespace = "", required = true)
	public int getUsers()
	{
		return _users;
	}
	
	public void setGroupId(int groupId)
	{
		_groupId = groupId;
	}
	
	public void setName(String name)
	{
		_name = name;
	}

	public void setUsers(int users)
	{
		_users = users;
	}

	private int _groupId;
	private String _name;
	/**
	 * The count is a plain int, so it reads 0 and is still written until setUsers is called.
	 */
	private int _users;
}
